/*
 * Checks overdue-amount quotas: for each journal it looks up the archive for the journal's
 * dimension value and fails the group when that archive's balance has gone below zero. The first
 * such archive ends the check with a message in the scheme's currency. Archive balances are only
 * read, never changed. Journals with no archive are skipped, so a group with no matching archives
 * passes.
 */
package kd.scmc.ccm.business.service.checkexecutor;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.Journal;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;

public class OverdueAmountChecker implements CreditChecker {

	@Override
	public CheckResult check(JournalGroup journalGroup, ArchiveCollection archives) {
		CreditScheme scheme = journalGroup.getScheme();
		String entityKey = journalGroup.getMainEntityKey();
		CheckResult result = new CheckResult(scheme, entityKey);
		result.setSuccess(true);
		for (Journal journal : journalGroup.getJournals()) {
			CreditArchive archive = archives.get(journal.getDimensionValue());
			if (archive == null) {// 无信控档案,无具体规则配置，无须后续的校验
				continue;
			}
			// 信控档案中逾期金额额度
			BigDecimal maxOverdueAmount = archive.getQuota();
			// 当前逾期金额 负数表示超额
			BigDecimal currentOverdueAmount = archive.getBalance();
			/**
			 * 如果待校验货物对应的逾期档案额度被超了,需要把该档案和占用的额度信息以超时类型提示
			 */
			result.setBillno(journal.getBillNo());
			// A negative balance means the overdue amount is above the quota.
			if (currentOverdueAmount.compareTo(BigDecimal.ZERO) < 0) {
				result.setSuccess(false);
				String schemeName = scheme.getName();
				String messageTemplate = ResManager.loadKDString(
						"单据在信控方案：%1$s中，允许逾期额度：%2$s%3$s，实际逾期额度：%4$s%5$s，当前超额：%6$s%7$s。",
						"OverdueAmountChecker_0", "scmc-ccm", new Object[0]);
				DynamicObject currency = BusinessDataServiceHelper
						.loadSingleFromCache(scheme.getCurrency(), "bd_currency");
				int precision = currency.getInt("amtprecision");
				String sign = currency.getString("sign");
				// Example: quota 1000 and balance -200 give an allowed amount of 1000, an actual
				// overdue amount of 1000 - (-200) = 1200 and an excess of 200. Each figure is
				// rounded half-up to the currency's amount precision.
				String quota = maxOverdueAmount.setScale(precision, RoundingMode.HALF_UP).toPlainString();
				String actualOverdueAmount = maxOverdueAmount.subtract(currentOverdueAmount)
						.setScale(precision, RoundingMode.HALF_UP).toPlainString();
				String overdueAmount = currentOverdueAmount.negate().setScale(precision, RoundingMode.HALF_UP)
						.toPlainString();
				String message = String.format(messageTemplate, schemeName, sign, quota, sign, actualOverdueAmount,
						sign, overdueAmount);
				result.setMessage(message);
				// Returns at the first exceeding archive, so later journals are not checked.
				return result;	
			}
		}
		return result;
	}

}
