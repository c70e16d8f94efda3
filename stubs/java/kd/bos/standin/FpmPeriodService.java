/* Stand-in for another app's service: the fund-plan period query, registered in registry/fpm.txt. */
package kd.bos.standin;

import java.util.Calendar;

import kd.tmc.fbp.common.model.fpm.PeriodQueryDTO;
import kd.tmc.fbp.common.model.fpm.PeriodQueryResultDTO;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * The plan period holding a date is the calendar month: from its first day to the end of its
 * last day.
 */
public class FpmPeriodService {
    public PeriodQueryResultDTO queryPeriodInfoByParam(PeriodQueryDTO query) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.truncateDate(query.getBizDate()));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        PeriodQueryResultDTO result = new PeriodQueryResultDTO();
        result.setStartDate(calendar.getTime());
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        result.setEndDate(calendar.getTime());
        return result;
    }
}
