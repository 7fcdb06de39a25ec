/*
 * Validates a credit scheme on submit. When the org scope is anything other than GLOBAL, the
 * scheme must have at least one org row and an org on every row. Every pair of bill-strategy
 * entries is then compared, and one error is reported for the first conflicting pair. A GLOBAL
 * scheme skips the org check and the strategy check alike. isAddErrorMessage decides what counts
 * as a conflict.
 */
package kd.scmc.ccm.opplugin.scheme;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 额度方案-提交校验器
 *
 */
public class CreditSchemeValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject creditScheme = data.getDataEntity();
			// 1、额度共享范围 - 组织
			String orgScope = creditScheme.getString("orgscope");
			if (!"GLOBAL".equals(orgScope)) {
				// 当额度共享范围不为 GLOBAL
				DynamicObjectCollection orgEntry = creditScheme.getDynamicObjectCollection("orgentry");
				// An empty entry and a row with no org share one message, and each empty row adds
				// it again, so several blank rows give repeated errors.
				if (orgEntry.size() == 0) {
					this.addErrorMessage(data,
							ResManager.loadKDString("额度共享范围的组织不能为空。", "CreditSchemeValidator_0", "scmc-ccm-opplugin"));
				}
				for (DynamicObject row : orgEntry) {
					DynamicObject org = row.getDynamicObject("org");
					if (org == null) {
						this.addErrorMessage(data,
								ResManager.loadKDString("额度共享范围的组织不能为空。", "CreditSchemeValidator_0", "scmc-ccm-opplugin"));
					}
				}
				// 2、单据策略：存在同一业务单据且操作相同（占用、返还、检查）的多个单据策略不能提交。
				DynamicObjectCollection entry = creditScheme.getDynamicObjectCollection("entry");
				// Each unordered pair i<j is compared once, so n entries need n(n-1)/2
				// comparisons; for example, 4 entries give 6.
				pairs:
				for (int i = 0; i < entry.size(); i++) {
					for (int j = i + 1; j < entry.size(); j++) {
						if (isAddErrorMessage(entry.get(i).getDynamicObject("billstrategy"),
								entry.get(j).getDynamicObject("billstrategy"))) {
							this.addErrorMessage(data,
									ResManager.loadKDString(
											"存在同一业务单据且操作相同（占用、返还、检查）的多个单据策略，不能提交。",
											"CreditSchemeValidator_2", "scmc-ccm-opplugin"));
							// Stops comparing this scheme's strategies at the first conflict; the
							// next data entity is still checked.
							break pairs;
						}
					}
				}
			}
		}
	}

	/**
	 * Two strategies conflict when they share the entity number and the forward action and, in
	 * addition, either their operation strings for that action are equal and non-empty or their
	 * comma-separated check operations share an item.
	 */
	private boolean isAddErrorMessage(DynamicObject billstrategy, DynamicObject otherBillstrategy) {
		// A different entity number or a different forward action rules out a conflict straight
		// away.
		if (!billstrategy.getString("entity.number").equals(otherBillstrategy.getString("entity.number"))) {
			return false;
		}
		if (!billstrategy.getString("forwardaction").equals(otherBillstrategy.getString("forwardaction"))) {
			return false;
		}
		String forwardAction = billstrategy.getString("forwardaction");
		String reduceOps = billstrategy.getString("reduceops");
		String otherReduceops = otherBillstrategy.getString("reduceops");
		String increaseOps = billstrategy.getString("increaseops");
		String otherIncreaseOps = otherBillstrategy.getString("increaseops");
		boolean isReduceOpsEquals = false;
		boolean isIncreaseOpsEquals = false;
		// Only the ops that match the forward action are compared: reduceops for reduce and
		// increaseops for any other action. The whole string is compared, so "a,b" and "b,a" count
		// as different.
		if ("reduce".equals(forwardAction)) {
			if (StringUtils.isNotEmpty(reduceOps) && StringUtils.isNotEmpty(otherReduceops)) {
				if (Objects.equals(reduceOps, otherReduceops)) {
					isReduceOpsEquals = true;
				}
			}
		} else {
			if (StringUtils.isNotEmpty(increaseOps) && StringUtils.isNotEmpty(otherIncreaseOps)) {
				if (Objects.equals(increaseOps, otherIncreaseOps)) {
					isIncreaseOpsEquals = true;
				}
			}
		}
		// Empty pieces are dropped, so "save,,submit" becomes [save, submit], and an empty string
		// becomes an empty list, which is disjoint from every list.
		List<String> checkops = Stream.of(billstrategy.getString("checkops").split(",")).filter(StringUtils::isNotEmpty)
				.collect(Collectors.toList());
		List<String> otherCheckOps = Stream.of(otherBillstrategy.getString("checkops").split(","))
				.filter(StringUtils::isNotEmpty).collect(Collectors.toList());
		// Example: the reduce ops differ, but check ops [save, submit] and [submit] share submit,
		// so the pair still conflicts and true is returned.
		if (!isReduceOpsEquals && !isIncreaseOpsEquals && Collections.disjoint(checkops, otherCheckOps)) {
			// 反向操作不一致且检查操作无交集时，不视为冲突
			return false;
		}
		return true;
	}

}
