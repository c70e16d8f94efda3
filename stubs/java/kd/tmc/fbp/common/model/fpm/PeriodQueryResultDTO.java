/* Stand-in for the treasury base library: the period that the fund-plan period service gives. */
package kd.tmc.fbp.common.model.fpm;

import java.util.Date;

/**
 * The start and end of a plan period.
 */
public class PeriodQueryResultDTO {
    private Date startDate;
    private Date endDate;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
