/*
 * Checks whether the organisation on a bill or entry row falls inside the credit scheme's
 * organisation scope. The organisation is read from the named entry, where any row may match, or
 * from the bill header. isMatch does both checks in one method, taking the row path when the
 * object's type is an entry type.
 */
package kd.scmc.ccm.business.prefilter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Field;

/**
 * 判断在条件允许的情况下单据上的业务组织或货主组织是否与信控方案指定业务组织吻合（组织多值）
 */
public class CreditOrgBillFilter implements BillFilter {
	private Field orgField;
	private CreditScheme scheme;

	public CreditOrgBillFilter(CreditScheme scheme, Field orgField) {
		this.scheme = scheme;
		this.orgField = orgField;
	}

	@Override
	public boolean isBillMatch(DynamicObject bill) {
		if (orgField.getEntryKey() != null) {
			DynamicObjectCollection entry = bill.getDynamicObjectCollection(orgField.getEntryKey());
			for (DynamicObject row : entry) {
				Object org = row.get(this.orgField.getKey());
				if (isOrgMatch(org, scheme)) {
					return true;
				}
			}
			// Reached when the entry is empty or when no row's organisation is in scope.
			return false;
		} else {
			Object org = bill.get(this.orgField.getKey());
			return isOrgMatch(org, scheme);
		}
	}

	@Override
	public boolean isRowMatch(DynamicObject row) {
		if (this.orgField.getEntryKey() != null) {
			Object org = row.get(this.orgField.getKey());
			return isOrgMatch(org, scheme);
		} else {
			// Because the organisation field is on the header, each row is judged by its parent
			// bill's value, so all rows of one bill get the same answer.
			DynamicObject bill = (DynamicObject) row.getParent();
			Object org = bill.get(this.orgField.getKey());
			return isOrgMatch(org, scheme);
		}
	}

	public boolean isMatch(DynamicObject obj, CreditScheme scheme) {
		if (obj.getDataEntityType() instanceof EntryType) {
			if (this.orgField.getEntryKey() != null) {
				Object org = obj.get(this.orgField.getKey());
				return isOrgMatch(org, scheme);
			} else {
				DynamicObject bill = (DynamicObject) obj.getParent();
				Object org = bill.get(this.orgField.getKey());
				return isOrgMatch(org, scheme);
			}
		} else {
			if (orgField.getEntryKey() != null) {
				DynamicObjectCollection entry = obj.getDynamicObjectCollection(orgField.getEntryKey());
				for (DynamicObject row : entry) {
					Object org = row.get(this.orgField.getKey());
					if (isOrgMatch(org, scheme)) {
						return true;
					}
				}
				return false;
			} else {
				Object org = obj.get(this.orgField.getKey());
				return isOrgMatch(org, scheme);
			}
		}
	}

	private boolean isOrgMatch(Object org, CreditScheme scheme) {
		// A missing organisation never matches, even under a global scope, because this check runs
		// before the scope is read.
		if (org == null) {
			return false;
		}
		if (!(org instanceof DynamicObject) && !(org instanceof Long)) {
			throw new KDBizException("unsupport org match datatype error:field=" + orgField.getKey());
		}
		Object orgPk = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
		// Example: with scope SINGLE and scope list [100, 200], organisation key 200 matches and
		// 300 does not; any scope value other than GLOBAL or SINGLE matches nothing.
		String orgScope = scheme.getOrgscope();
		if ("GLOBAL".equals(orgScope)) { // 全局则不用判断
			return true;
		} else if ("SINGLE".equals(orgScope)) { // 多组织
			List<Long> orgScopes = scheme.getOrgScopes();
			return orgScopes.contains(orgPk);
		}
		return false;
	}

}
