// Stand-in for the platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper: reads the
// exchange rates saved in the store (entity bd_exrate_tree). A rate record of a table converts its
// currency "cur" into "orgcur" and holds from the day of effdate to the day of expdate (open when
// empty).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /** The rate turning srcCurrency into targetCurrency on the date, latest effdate first; null when none. */
    public static BigDecimal getExchangeRate(long exRateTable, long srcCurrency, long targetCurrency, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exRateTable);
        filter.and(new QFilter("cur", "=", srcCurrency));
        filter.and(new QFilter("orgcur", "=", targetCurrency));
        LocalDate day = day(date);
        BigDecimal rate = null;
        LocalDate rateDay = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate_tree", "excval,effdate,expdate",
                new QFilter[] {filter})) {
            LocalDate effDay = day(row.getDate("effdate"));
            LocalDate expDay = day(row.getDate("expdate"));
            boolean holds = (effDay == null || !effDay.isAfter(day)) && (expDay == null || !expDay.isBefore(day));
            if (holds && (rate == null || (effDay != null && (rateDay == null || effDay.isAfter(rateDay))))) {
                rate = row.getBigDecimal("excval");
                rateDay = effDay;
            }
        }
        return rate;
    }

    private static LocalDate day(Date date) {
        return date == null ? null : Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
