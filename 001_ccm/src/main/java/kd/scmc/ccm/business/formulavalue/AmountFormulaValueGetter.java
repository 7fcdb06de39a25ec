/*
 * Narrows a formula result to BigDecimal: a BigDecimal passes through, any other Number is
 * converted, and null stays null.
 */
package kd.scmc.ccm.business.formulavalue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.exprfilter.CreditFormula;

// amount 特殊处理下，确保值为 bigdecimal
public class AmountFormulaValueGetter extends FormulaValueGetter {
    public AmountFormulaValueGetter(CreditFormula formula) {
        super(formula);
    }
    @Override
    public BigDecimal get(DynamicObject source){
        Object value = super.get(source);
        if(value instanceof BigDecimal){
            return (BigDecimal) value;
        }
        if(value instanceof Number){
            // The conversion goes through doubleValue, so a Long 12 becomes BigDecimal 12.0 with
            // scale 1.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        return (BigDecimal)value;
    }
}
