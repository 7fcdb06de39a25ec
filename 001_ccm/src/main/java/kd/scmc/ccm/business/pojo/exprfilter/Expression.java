/*
 * Groups the parts of one credit rule expression: the parsed formula, its filter condition, the
 * value getter, the bill filter and the direction. Each setter stores the reference it is given,
 * and nothing here links the parts or checks them against each other.
 */
package kd.scmc.ccm.business.pojo.exprfilter;

import kd.scmc.ccm.business.formulavalue.ValueGetter;
import kd.scmc.ccm.business.prefilter.BillFilter;
import kd.scmc.ccm.common.enums.Direction;

public class Expression {
    private CreditFormula formula;
    private CreditCondition condition;
    private ValueGetter valueGetter;
    private BillFilter filter;
    /**
     * Uses the Direction enum, while Journal keeps direction as a plain string.
     */
    private Direction direction;

    public ValueGetter getValueGetter() {
        return valueGetter;
    }

    public void setValueGetter(ValueGetter valueGetter) {
        this.valueGetter = valueGetter;
    }

    public BillFilter getFilter() {
        return filter;
    }

    public void setFilter(BillFilter filter) {
        this.filter = filter;
    }

    public CreditFormula getFormula() {
        return formula;
    }

    public void setFormula(CreditFormula formula) {
        this.formula = formula;
    }

    public CreditCondition getCondition() {
        return condition;
    }

    public void setCondition(CreditCondition condition) {
        this.condition = condition;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /**
     * The condition is left out of this text, so two expressions that differ only in their
     * condition print the same.
     */
    @Override
    public String toString() {
        return "{" +
                "formula=" + formula +
                ", valueGetter=" + valueGetter +
                ", filter=" + filter +
                ", direction=" + direction +
                '}';
    }
}
