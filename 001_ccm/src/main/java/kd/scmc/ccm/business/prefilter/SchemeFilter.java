/*
 * Applies one credit scheme's filters to a bill or row, building the chain once from the scheme's
 * entity configuration for the given context. The filters are checked in order, and the first
 * rejection stops the loop.
 */
package kd.scmc.ccm.business.prefilter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.exprfilter.Expression;
import kd.scmc.ccm.common.util.CreditContext;

public class SchemeFilter implements BillFilter {

	private CreditScheme scheme;
	private CreditContext context;

	private List<BillFilter> filterChain = new ArrayList<>();

	public SchemeFilter(CreditScheme scheme, CreditContext context) {
		this.context = context;
		this.scheme = scheme;
		initFilterChain();
	}

	@Override
	public boolean isBillMatch(DynamicObject bill) {
		// Each filter judges the whole bill on its own, so an entry-level organisation match and
		// an entry-level currency match may come from different rows.
		for (BillFilter filter : this.filterChain) {
			if (!filter.isBillMatch(bill)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isRowMatch(DynamicObject row) {
		for (BillFilter filter : this.filterChain) {
			if (!filter.isRowMatch(row)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 初始化过滤链：组织过滤、币别过滤、条件表达式过滤，全部满足才匹配
	 */
	private void initFilterChain() {
		EntityConfig config = this.scheme.getEntityConfig(this.context);
		Field orgField = config.getOrgField();
		CreditOrgBillFilter orgFilter = new CreditOrgBillFilter(this.scheme, orgField);
		filterChain.add(orgFilter);
		Field currencyField = config.getCurrencyField();
		CreditCurrencyBillFilter creditCurrencyFilter = new CreditCurrencyBillFilter(this.scheme, currencyField);
		filterChain.add(creditCurrencyFilter);
		// If the scheme has no expressions, the combined condition filter accepts nothing, so this
		// scheme then matches no bill or row.
		List<Expression> expressions = this.scheme.getExpressions(this.context);
		BillMultiConditionFilter billMultiConditionFilter = new BillMultiConditionFilter(expressions);
		filterChain.add(billMultiConditionFilter);
	}

}
