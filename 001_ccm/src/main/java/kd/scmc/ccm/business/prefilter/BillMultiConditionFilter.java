/*
 * Builds one filter per expression at construction and asks them in list order, stopping at the
 * first that accepts.
 */
package kd.scmc.ccm.business.prefilter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.exprfilter.Expression;

/**
 * 合并多种过滤器做成一种过滤器 各个过滤器是 OR 关系
 */
public class BillMultiConditionFilter implements BillFilter {

	private List<BillFilter> filterChain;

	/**
	 * An empty expression list leaves the chain empty, so both checks return false for every
	 * input.
	 */
	public BillMultiConditionFilter(List<Expression> expressions) {
		this.filterChain = new ArrayList<>(expressions.size());
		for (Expression expression : expressions) {
			this.filterChain.add(expression.getFilter());
		}

	}

	@Override
	public boolean isBillMatch(DynamicObject bill) {
		for (BillFilter filter : this.filterChain) {
			if (filter.isBillMatch(bill)) {
				return true;
			}
		}
		// Reached only when no filter in the chain accepted the bill.
		return false;
	}

	@Override
	public boolean isRowMatch(DynamicObject row) {
		for (BillFilter filter : this.filterChain) {
			if (filter.isRowMatch(row)) {
				return true;
			}
		}
		return false;
	}
}
