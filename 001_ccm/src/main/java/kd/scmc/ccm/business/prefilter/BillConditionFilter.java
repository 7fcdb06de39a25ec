/*
 * Decides whether a bill, or one row of its entry, satisfies a configured condition formula. The
 * full formula is built against the bill's entity type, its variables are filled from the header
 * or from the given row, and the formula engine evaluates it to a Boolean. When the condition
 * touches an entry, the bill check passes as soon as any row passes the row check.
 */
package kd.scmc.ccm.business.prefilter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.scmc.ccm.business.helper.MetaDataHelper;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.exprfilter.CreditCondition;
import kd.scmc.ccm.business.pojo.exprfilter.CreditFormula;

public class BillConditionFilter implements BillFilter {
	private static final Log logger = LogFactory.getLog(BillConditionFilter.class);
	/**
	 * Null when no credit condition was given, in which case every bill and row matches.
	 */
	private CRCondition condition;

	public BillConditionFilter(CreditCondition condition) {
		if (condition != null) {
			this.condition = condition.getCondition();
		}
	}

	@Override
	public boolean isBillMatch(DynamicObject bill) {
		if (condition == null) {
			return true;
		}
		// Only the first entry key found is scanned, and an empty entry gives false.
		String entrykey = getEntryKey(bill);
		if (entrykey != null) {
			DynamicObjectCollection entry = bill.getDynamicObjectCollection(entrykey);
			for (DynamicObject row : entry) {
				if (this.isRowMatch(row)) {
					return true;
				}
			}
			return false;
		} else {
			return isMatch(bill, null);
		}
	}

	@Override
	public boolean isRowMatch(DynamicObject row) {
		if (condition == null) {
			return true;
		}
		// The parent is passed as the bill so header fields in the formula can still be read.
		return isMatch((DynamicObject) row.getParent(), row);
	}

	private boolean isMatch(DynamicObject bill, DynamicObject row) {
		String fullFormula = condition.buildFullFormula((MainEntityType) bill.getDataEntityType());
		if (StringUtils.isEmpty(fullFormula)) {
			return true;
		}
		try {
			String[] vars = FormulaEngine.extractVariables(fullFormula);
			IDataEntityType dataEntityType = bill.getDataEntityType();
			Map<String, Object> params = new HashMap<>(16);
			for (String fieldName : vars) {
				String entrykey = MetaDataHelper.getEntryKey((MainEntityType) dataEntityType, fieldName);
				// A field that belongs to an entry is read from the row when one is given; all
				// other fields, and every field on a bill-level call, are read from the bill.
				Object fieldValue = (entrykey != null && row != null) ? row.get(fieldName) : bill.get(fieldName);
				if (fieldValue instanceof ILocaleString) {
					fieldValue = ((ILocaleString) fieldValue).getLocaleValue();
				}
				params.put(fieldName, fieldValue);
			}
			// A non-Boolean result fails this cast and ends up in the catch below like any other
			// error.
			return (Boolean) FormulaEngine.execExcelFormula(fullFormula, params);
		} catch (Exception e) {
			// The message and stack trace are logged and rethrown with the formula text, so
			// callers can see which formula failed.
			String expMsg = String.valueOf(e.getMessage()).concat(Arrays.toString(e.getStackTrace()));
			logger.error("match  fullformula:{}  occur exception:{}", fullFormula, expMsg);
			throw new KDBizException(String.format("match  fullformula:%1$s  occur exception:%2$s", fullFormula, expMsg));
		}
	}

	private String getEntryKey(DynamicObject bill) {
		// Filter rows are checked first, then the fields of the raw expression; the first field
		// found in an entry decides the key, and null means only header fields are used.
		List<SimpleFilterRow> filterRows = condition.getFilterCondition().getFilterRow();
		String entrykey = null;
		for (int i = 0; i < filterRows.size(); i++) {
			SimpleFilterRow row = filterRows.get(i);
			String fieldName = row.getFieldName();
			entrykey = MetaDataHelper.getEntryKey((MainEntityType) bill.getDataEntityType(), fieldName);
			if (entrykey != null) {
				return entrykey;
			}
		}
		String expression = condition.getExpression();
		CreditFormula creditFormula = new CreditFormula(bill.getDataEntityType().getName(), expression);
		List<Field> fields = creditFormula.getFields();
		for (Field field : fields) {
			entrykey = field.getEntryKey();
			if (entrykey != null) {
				return entrykey;
			}
		}
		return entrykey;
	}
}
