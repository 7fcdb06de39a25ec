/*
 * Checks amount or quantity quotas and takes up quota as it goes. Journals are processed in order.
 * Each passing journal reduces or increases its archive's balance, so later journals on the same
 * archive see what earlier ones used. The first journal that does not fit fails the group and
 * returns with a message. Balances already changed by earlier journals stay changed unless the
 * caller rolls them back, as CreditCheckerDecorator does.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.Journal;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;

public class QuotaCreditChecker implements CreditChecker {

    @Override
    public CheckResult check(JournalGroup journalGroup, ArchiveCollection archives) {
        //额度信控进行校验
        CreditScheme scheme = journalGroup.getScheme();
        String quotaType=scheme.getQuotaType().getQuotaType();
        String entityKey = journalGroup.getMainEntityKey();
        CheckResult result = new CheckResult(scheme, entityKey);
        result.setSuccess(true);
        // Uses the group's bill number, not each journal's.
        result.setBillno(journalGroup.getBillNo());
        //特批金额只用于按金额管理校验，按数量校验不考虑特批金额
        Map<Long, BigDecimal> privilegeAmtMap=new HashMap<>();
        // Only the amount type loads privilege amounts. For privilegeamt and qty the map stays
        // empty, so the balance is used unchanged.
        if("amount".equals(quotaType)) {
        	privilegeAmtMap=calPrivilegeAmt(journalGroup);
        }
        for (Journal journal : journalGroup.getJournals()) {
        	//查询需要校验的业务明细额度是否足够，不够时返回校验失败结果
            CreditArchive archive = archives.get(journal.getDimensionValue());
            if (archive == null) {// 无信控档案,无具体规则配置，无须后续的校验
                continue;
            }
            String direction = journal.getDirection();
            // The result keeps the direction of the last journal reached.
            result.setDirection(direction);
            BigDecimal balance=archive.getBalance();
            //是否存在特批额度，存在即在当前剩余额度的基础上再增加特批额度
            if(!privilegeAmtMap.isEmpty()) {
            	BigDecimal privilegeAmt=privilegeAmtMap.get(journal.getBillId());
            	if(privilegeAmt!=null) {
            		// The privilege amount only raises the balance used for this comparison, and
            		// the archive itself is not credited with it.
            		balance=balance.add(privilegeAmt);
            	}
            }
            // REDUCE uses the journal amount as it is, and any other direction uses it negated. An
            // increase therefore fails only when the balance is below the negated amount, for
            // example an increase of 200 against a balance of -300, since -200 > -300.
            BigDecimal amount= "REDUCE".equals(direction)?journal.getAmount():journal.getAmount().negate();
            String directionMessage= "REDUCE".equals(direction)?
            		ResManager.loadKDString("占用","QuotaCreditChecker_0", "scmc-ccm",
                            new Object[0]):
                    ResManager.loadKDString("返还","QuotaCreditChecker_1", "scmc-ccm",
                                    new Object[0]);
            //可用额度不足情况下校验
            boolean overQuotaFlag=amount.compareTo(balance)>0;
            // Example: balance 500 plus privilege 100 gives 600, and reducing by 700 fails because
            // 700 > 600, while reducing by 600 passes.
            if (overQuotaFlag)
            {
                result.setSuccess(false);
                String schemeName = scheme.getName();
                //按金额管理
                if("amount".equals(quotaType)||"privilegeamt".equals(quotaType)) {
                	long currencyId = scheme.getCurrency();
                    DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
                    int precision =  currency.getInt("amtprecision");
                    String sign= currency.getString("sign");
                    BigDecimal displayQuota=balance.setScale(precision, RoundingMode.HALF_UP);
                    BigDecimal displayAmount=journal.getAmount().setScale(precision, RoundingMode.HALF_UP);
                    // Amount still to be received. With the example above, 700 - 600 = 100,
                    // rounded half-up to the currency precision.
                    BigDecimal receivableAmt=amount.subtract(balance).setScale(precision, RoundingMode.HALF_UP);
                    String message = String.format(ResManager.loadKDString("单据在信控方案：%1$s中对应的信用额度不足，可用额度：%2$s%3$s，本次%4$s额度：%5$s%6$s，需回款额度：%7$s%8$s。",
                    		"QuotaCreditChecker_2", "scmc-ccm",new Object[0]),schemeName, sign,
                    		displayQuota,directionMessage,sign,displayAmount,sign,receivableAmt);
                    result.setBalance(balance);
                    result.setAmount(journal.getAmount());
                    result.setUnit(currencyId);
                    result.setMessage(message);

                }else if("qty".equals(quotaType)) {
                	long unit = archive.getUnit();
	            	DynamicObject measureUnit = BusinessDataServiceHelper.loadSingleFromCache(unit, "bd_measureunits");
	            	// If the unit cannot be loaded, quantities are shown with 10 decimal places.
	            	int precision = 10;
	            	if(measureUnit != null) {
	            		precision = measureUnit.getInt("precision");
	            	}
	                // The archive's own balance equals the balance used above here, because
	                // privilege amounts only apply to the amount type.
	                BigDecimal displayQuota=archive.getBalance().setScale(precision, RoundingMode.HALF_UP);
	                BigDecimal displayAmount=journal.getAmount().setScale(precision, RoundingMode.HALF_UP);
                    String message = String.format(ResManager.loadKDString("单据在信控方案：%1$s中对应的信用数量不足，可用数量：%2$s，本次%3$s数量：%4$s。","QuotaCreditChecker_3", "scmc-ccm",
                    		new Object[0]), schemeName, displayQuota,directionMessage,displayAmount);
                    result.setBalance(archive.getBalance());
                    result.setAmount(journal.getAmount());
                    result.setUnit(unit);
                    result.setMessage(message);
                }
                return result;
            }
            else{
                // Directions other than REDUCE and INCREASE pass the check but leave the balance
                // unchanged.
                if ("REDUCE".equals(direction)) {
                    archive.reduceBalance(journal.getAmount());
                }else if("INCREASE".equals(direction)) {
                	archive.increaseBalance(journal.getAmount());
                }   
            }
        }
        return result;
    }
    
    /**
     * Sums the privilege-amount journal amounts per bill id for the group's bills, the same way
     * calPrivilegeDay does for days. A bill with no rows is absent from the map.
     */
    private Map<Long,BigDecimal> calPrivilegeAmt(JournalGroup journalGroup){
    	Map<Long,BigDecimal> privilegeAmtMap=new HashMap<>(16);
		Set<Long> billIdSet=journalGroup.getJournals().stream().map(Journal::getBillId).collect(Collectors.toSet());
		Set<String> entityKeySet=journalGroup.getJournals().stream().map(Journal::getEntityKey).collect(Collectors.toSet());
		// The bill-id and entity-key filters apply separately, so a row matches when its bill id
		// and its entity key each occur somewhere in the group.
		QFilter billIdFilter=new QFilter("billid","in",billIdSet);
		QFilter entityKeyFilter=new QFilter("entitykey","in",entityKeySet);
		QFilter quotaTypeFilter=new QFilter("quotatype","=","privilegeamt");
		DynamicObjectCollection privilegeJournalInfo=QueryServiceHelper.query("ccm_journal", "billid,amount", 
				new QFilter[] {billIdFilter,entityKeyFilter,quotaTypeFilter});
		for(DynamicObject privilegeJournal:privilegeJournalInfo) {
			long billId=privilegeJournal.getLong("billid");
			BigDecimal amount=privilegeJournal.getBigDecimal("amount");
			BigDecimal amountSum=privilegeAmtMap.get(billId);
			if(amountSum!=null) {
				amount=amountSum.add(amount);
			}
			privilegeAmtMap.put(billId, amount);
		}
		return privilegeAmtMap;
    }

}
