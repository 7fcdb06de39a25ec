/*
 * Returns exchange rates between two currencies for a rate table and a date. Each rate it looks up
 * is kept in a per-instance map, so repeated requests skip the base-data service.
 */
package kd.scmc.ccm.business.service.journal.builder;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.ccm.business.pojo.CompositeKey;

/**
 * 有缓存的汇率读取器
 */
public class CacheableExchangeRateLoader {

    private Map<CompositeKey, BigDecimal> rateCache = new HashMap<>();
    public CacheableExchangeRateLoader(){

    }
    public BigDecimal getRate(long srcCurrency, long targetCurrency, long rateTable, Date date) {
        //特殊情况，如果源币别和目标币别相同或存在空，汇率均为1
        if(srcCurrency == targetCurrency){
            return BigDecimal.ONE;
        }
        // A zero id or a null date means the rate cannot be looked up, so 1 is returned and
        // nothing is cached.
        if( (srcCurrency==0) || (targetCurrency==0) || (rateTable==0) || (date==null)){
            return BigDecimal.ONE;
        }
        //Year,Month,Date洗成00:00:00,解决缓存key不一致问题
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Only the hour, minute and second are reset; the service call below still receives the
        // original date.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        Date time = calendar.getTime();
        CompositeKey compositeKey = new CompositeKey(srcCurrency, targetCurrency, rateTable, time);
        BigDecimal rate = rateCache.get(compositeKey);
        if (rate == null) {
            // A null result is stored but reads back as a miss, so it is fetched again on the next
            // call.
            rate = BaseDataServiceHelper.getExchangeRate(rateTable, srcCurrency, targetCurrency, date);
            rateCache.put(compositeKey, rate);
        }
        return rate;
    }
}
