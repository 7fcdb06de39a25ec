/*
 * Checks overdue quotas, counted in days or as an overdue amount according to the scheme's quota
 * type. The overdue figure above the quota is the archive balance negated. For the days type,
 * privilege days that were granted per bill and summed by calPrivilegeDay are subtracted first.
 * The first journal still above zero fails the group, and its message names an overdue bill.
 * Archive balances are only read.
 */
package kd.scmc.ccm.business.service.checkexecutor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.helper.OverDueDayHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.Journal;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;

public class OverdueChecker implements CreditChecker {

	@Override
	public CheckResult check(JournalGroup journalGroup, ArchiveCollection archives) {
		CreditScheme scheme = journalGroup.getScheme();
		String quotaType=scheme.getQuotaType().getQuotaType();
		String entityKey = journalGroup.getMainEntityKey();
		CheckResult result = new CheckResult(scheme, entityKey);
		result.setSuccess(true);
		// Stays empty unless the quota type is days, so privilege days never apply to other quota
		// types.
		Map<Long, Integer> privilegeDayMap=new HashMap<>(8);
		if("days".equals(quotaType)) {
			privilegeDayMap=calPrivilegeDay(journalGroup);
		}
		for (Journal journal : journalGroup.getJournals()) {
			CreditArchive archive = archives.get(journal.getDimensionValue());
			if (archive == null) {// 无信控档案,无具体规则配置，无须后续的校验
				continue;
			}
			// 信控档案中逾期天数额度
			int maxOverdue = archive.getQuota().intValue();
			// 当前逾期天数 正数表示超额
			int currentOverdue =0- archive.getBalance().intValue();
			int privilegeDay=0;
			if(!ObjectUtils.isEmpty(privilegeDayMap)) {
				// Bills without privilege rows get 0. Example: 5 - 3 privilege days leaves 2,
				// which still fails, while 3 days and more would pass.
				privilegeDay=privilegeDayMap.getOrDefault(journal.getBillId(), 0);
				//特批天数为正数，表示将当前逾期天数减去特批天数再与逾期天数进行比较
				currentOverdue=currentOverdue-privilegeDay;
			}
			/**
			 * 如果待校验货物对应的逾期天数被超了,需要把该档案和占用的额度信息以超时类型提示
			 */
			result.setBillno(journal.getBillNo());
			if (currentOverdue > 0) {
				String overdueBillno = OverDueDayHelper.getOverdueDayDetailBillno(scheme, journal.getDimensionValue());
				result.setSuccess(false);
				if("days".equals(quotaType)) {
					if(privilegeDay!=0) {
						// The total overdue days shown are rebuilt from the pieces. For example, 2
						// + 30 + 3 gives 35 days, the same as the original 5 days past a quota of
						// 30.
						result.setMessage(String.format(ResManager.loadKDString("信用控制管理逾期天数校验，允许逾期%1$s天，特批天数%2$s天，当前已经逾期%3$s天，逾期单据编号为%4$s。", "OverdueChecker_0",
								"scmc-ccm", new Object[0]), maxOverdue,privilegeDay,currentOverdue+maxOverdue+privilegeDay,overdueBillno));
					}else {
						// Example without privilege days: 5 + 30 gives 35 actual overdue days.
						result.setMessage(String.format(ResManager.loadKDString("信用控制管理逾期天数校验，允许逾期%1$s天，当前已经逾期%2$s天，逾期单据编号为%3$s。", "OverdueChecker_1",
								"scmc-ccm", new Object[0]), maxOverdue,currentOverdue+maxOverdue,overdueBillno));
					}
				}else if("overdueamt".equals(quotaType)) {
					// The quota and the excess are the int values from above, scaled to the
					// currency's precision for display.
					String messageTemplate = ResManager.loadKDString("信用控制管理逾期金额校验，允许逾期额度%1$s%2$s当前超额%3$s%4$s。", "OverdueChecker_2", "scmc-ccm",
							new Object[0]);
					DynamicObject currency = BusinessDataServiceHelper
							.loadSingleFromCache(scheme.getCurrency(), "bd_currency");
					int precision = currency.getInt("amtprecision");
					String sign = currency.getString("sign");
					String displayQuota=BigDecimal.valueOf(maxOverdue).setScale(precision, RoundingMode.HALF_UP).toPlainString();
					String displayAmount=BigDecimal.valueOf(currentOverdue).setScale(precision, RoundingMode.HALF_UP).toPlainString();
					String message = String.format(messageTemplate, sign,displayQuota,sign,displayAmount);
					result.setMessage(message);
				}
				// For a quota type that is neither days nor overdueamt, the result fails without a
				// message set here.
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Sums the privilege-day journal amounts per bill id for the group's bills. A bill with
	 * several privilege rows gets their total, and a bill with none is absent from the map.
	 */
	private Map<Long,Integer> calPrivilegeDay(JournalGroup journalGroup){
		Map<Long,Integer> privilegeDayMap=new HashMap<>();
		Set<Long> billIdSet=journalGroup.getJournals().stream().map(Journal::getBillId).collect(Collectors.toSet());
		Set<String> entityKeySet=journalGroup.getJournals().stream().map(Journal::getEntityKey).collect(Collectors.toSet());
		// The bill-id and entity-key filters apply separately, so a row matches when its bill id
		// and its entity key each occur somewhere in the group.
		QFilter billIdFilter=new QFilter("billid","in",billIdSet);
		QFilter entityKeyFilter=new QFilter("entitykey","in",entityKeySet);
		QFilter quotaTypeFilter=new QFilter("quotatype","=","privilegeday");
		DynamicObjectCollection privilegeJournalInfo=QueryServiceHelper.query("ccm_journal", "billid,amount", 
				new QFilter[] {billIdFilter,entityKeyFilter,quotaTypeFilter});
		for(DynamicObject privilegeJournal:privilegeJournalInfo) {
			long billId=privilegeJournal.getLong("billid");
			// getInt reads the amount column as a whole number of days.
			int day=privilegeJournal.getInt("amount");
			if(privilegeDayMap.get(billId)!=null) {
				privilegeDayMap.put(billId, privilegeDayMap.get(billId)+day);
			}else {
				privilegeDayMap.put(billId, day);
			}
		}
		return privilegeDayMap;
	}

}
