/*
 * Resolves the customer on a bill to its ccm_cusunicode record. The customer is first reduced to
 * its master-data id, then the record whose entry lists that id is loaded. Hits and misses are
 * both cached per instance, so one getter queries ccm_cusunicode at most once per master id.
 */
package kd.scmc.ccm.business.formulavalue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.pojo.Field;

public class CustomerUnicodeValueGetter implements ValueGetter
{
    protected Field field;
    /**
     * Keyed by customer master id, where a null value records a lookup that found nothing.
     */
    private Map<Long, DynamicObject> customerUnicodeCache=new HashMap<>(10);
    public CustomerUnicodeValueGetter(Field field)
    {
        this.field = field;
    }
    @Override
    public Object get(DynamicObject source){
        Object customer = field.getValue(source);
        Long customerId=null;
        if(customer!=null){
            if(customer instanceof DynamicObject){
                // A loaded customer object already carries its masterid, so no query is needed.
                customerId=((DynamicObject) customer).getLong("masterid");
            }else if(customer instanceof Long){
                customerId=(Long)customer;
                // A raw id needs a bd_customer query to reach the master id, and this query runs
                // on every call because this step is not cached.
                QFilter filter=new QFilter("id","=",customerId);
                DynamicObject customerF7 = BusinessDataServiceHelper.loadSingle("bd_customer", "id,masterid",
                        new QFilter[] { filter });
                // 取客户的主数据id
                customerId=customerF7.getLong("masterid");
            }else{
                throw new IllegalArgumentException("Unsupported field type:"+customer.getClass().getName());
            }
        }
        // An empty customer field leaves customerId null, and HashMap accepts null as a key like
        // any other.
        DynamicObject customerUnicode=customerUnicodeCache.get(customerId);
        if(customerUnicode!=null){
            return customerUnicode;
        }else{
            // 缓存查找不出来，也要做标志，不要再每次都进来查找
            if(customerUnicodeCache.containsKey(customerId)){
                return null;
            }
            QFilter filter=new QFilter("entry.e_customer","=",customerId);
            customerUnicode = BusinessDataServiceHelper.loadSingle("ccm_cusunicode", "id,masterid",
                    new QFilter[] { filter });
            customerUnicodeCache.put(customerId,customerUnicode);
            return customerUnicode;
        }
    }
}
