/* Stand-in for the treasury base library: the question put to the fund-plan period service. */
package kd.tmc.fbp.common.model.fpm;

import java.util.Date;

/**
 * A plan system, a report type and a business date.
 */
public class PeriodQueryDTO {
    private Long systemId;
    private Long reportTypeId;
    private Date bizDate;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }
}
