/*
 * Reads one amount field from a bill and casts it to BigDecimal, with no formula or conversion, so
 * the field must already hold a BigDecimal or null.
 */
package kd.scmc.ccm.business.formulavalue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.Field;

public class AmountValueGetter implements ValueGetter{
    protected Field field;

    public AmountValueGetter(Field field){
        this.field = field;
    }

    @Override
    public BigDecimal get(DynamicObject source)
    {
        return (BigDecimal)field.getValue(source);
    }
}
