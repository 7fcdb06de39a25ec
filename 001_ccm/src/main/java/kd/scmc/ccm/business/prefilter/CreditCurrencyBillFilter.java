/*
 * Checks a bill or entry row against the credit scheme's currency, reading it from an entry, where
 * any row may match, or from the bill header. The row check defers to the bill check when the
 * currency is on the header, and both checks pass at once for amount quotas.
 */
package kd.scmc.ccm.business.prefilter;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Field;

/**
 * 判断在条件允许的情况下单据上的币别是否与信控方案指定币别吻合
 */
public class CreditCurrencyBillFilter implements BillFilter {
	private static final Log logger = LogFactory.getLog(CreditCurrencyBillFilter.class);
	private Field currencyField;
	private CreditScheme scheme;

	public CreditCurrencyBillFilter(CreditScheme scheme, Field currencyField) {
		this.currencyField = currencyField;
		this.scheme = scheme;
	}

	@Override
	public boolean isBillMatch(DynamicObject bill) {
		// Amount quotas are never limited by currency, so every bill passes.
		if (this.scheme.getQuotaType().getQuotaType().equals("amount")) {
			return true;
		}
		if (currencyField.getEntryKey() != null) {
			// If the entry has no rows, the loop is skipped and the method falls through to false.
			DynamicObjectCollection entry = bill.getDynamicObjectCollection(currencyField.getEntryKey());
			for (DynamicObject row : entry) {
				if (this.isRowMatch(row)) {
					return true;
				}
			}
		} else {
			Object currency = bill.get(this.currencyField.getKey());
			return isCurrencyMatch(currency, scheme);
		}
		return false;
	}

	@Override
	public boolean isRowMatch(DynamicObject row) {
		if (this.scheme.getQuotaType().getQuotaType().equals("amount")) {
			return true;
		}
		if (currencyField.getEntryKey() != null) {
			Object currency = row.get(this.currencyField.getKey());
			return isCurrencyMatch(currency, scheme);
		} else {
			return isBillMatch((DynamicObject) row.getParent());
		}
	}

	private boolean isCurrencyMatch(Object currency, CreditScheme scheme) {
		if (currency == null) {
			logger.info("currency is NULL");
			return false;
		}
		// Only a currency object or its Long key is accepted; any other value type raises an
		// exception that names the field.
		if (!(currency instanceof DynamicObject) && !(currency instanceof Long)) {
			throw new KDBizException("unsupport currency match datatype error:field=" + currencyField.getKey());
		}
		Object currencyPk = currency instanceof DynamicObject ? ((DynamicObject) currency).getPkValue() : currency;
		if (scheme.isSingleCurrencyControl()) {
			logger.info("bill currency={}", currencyPk);
			// Example: if the scheme currency converts to 7L, a bill currency object with key 7L
			// matches and one with key 8L does not.
			return Objects.equals(currencyPk, Long.valueOf(scheme.getCurrency()));
		} else {
			return true; // 不指定币别时不按币别过滤
		}
	}

}
