/*
 * Evaluates a credit formula against a bill: the formula's fields are read from the source and
 * passed as named parameters to the Excel-style formula engine.
 */
package kd.scmc.ccm.business.formulavalue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.FormulaEngine;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.exprfilter.CreditFormula;

public class FormulaValueGetter implements ValueGetter {
	private CreditFormula formula;
	private Field directValueGetField;

	/**
	 * A formula that is only its single field's key, such as expression "amount" with one field
	 * "amount", is read directly in get and skips the engine.
	 */
	public FormulaValueGetter(CreditFormula formula) {
		this.formula = formula;
		List<Field> fields = formula.getFields();
		if (fields.size() == 1) {
            String expression = formula.getExpression();
            if (Objects.equals(expression, fields.get(0).getKey())) {
                directValueGetField = fields.get(0);
            }
        }
	}

	@Override
	public Object get(DynamicObject source) {
		List<Field> fields = formula.getFields();
		if (directValueGetField != null) {
            return directValueGetField.getValue(source);
        }
        Map<String, Object> params = new HashMap<>(fields.size());
        for (Field field : fields) {
            Object value = field.getValue(source);
            // A field with a reference property is keyed as key plus "." plus refProp, for example
            // "customer.name", so parameter names match the names used in the expression.
            if (field.getRefProp() != null) {
                params.put(field.getKey() + "." + field.getRefProp(), value);
            } else {
                params.put(field.getKey(), value);
            }
        }
        return FormulaEngine.execExcelFormula(formula.getExpression(),params);
	}
}
