/*
 * Runs the credit check for a batch of bills inside a required transaction. First the amount signs
 * on inventory bills are normalised in place. Then, for each effective scheme in turn, the code
 * builds journal groups, queries and validates archives, locks them through `tryApplyUpdate`, and
 * runs the checker chosen by the scheme's quota type. All results are added to one list. Any
 * exception becomes a failing result and marks the transaction for rollback. Locks and the overdue
 * cache are released in `finally`, and `close` shuts the scheme and lock services.
 */
package kd.scmc.ccm.business.service;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.OverDueDayHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.applylock.ICreditSyncApplyService;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.ICreditArchiveService;
import kd.scmc.ccm.business.service.checkexecutor.CreditChecker;
import kd.scmc.ccm.business.service.journal.CreditJournalCreateServiceImpl;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * @description 信控检查服务
 */
public class CreditCheckServiceImpl extends AbstractCreditService {

    private static final Log logger = LogFactory.getLog(CreditCheckServiceImpl.class);
    private static final DateTimeFormatter formatter =
        DateTimeFormatter.ofPattern(TimeServiceHelper.getDateTimeFormatString());
    /**
     * 方案服务
     */
    private ICreditSchemeService schemeService =
        CreditServiceFactory.doCreateEffectiveCreditScheme(bills);
    /**
     * 更新锁定服务
     */
    private ICreditSyncApplyService creditSyncLockService = CreditServiceFactory.doCreateCreditSyncApplyService();

    /**
     * Java runs `super(bills, opKey)` before the field initializers, so
     * `doCreateEffectiveCreditScheme(bills)` already sees the assigned bills.
     */
    public CreditCheckServiceImpl(DynamicObject[] bills, String opKey) {
        super(bills, opKey);
    }

    /**
     * 执行信控检查
     */
    @Override
    public List<Map<String, Object>> invokeMicroService() {
        logger.info("ccm--》check function start time:{}", formatter.format(LocalDateTime.now()));

        // 操作上下文
        CreditContext creditContext = CreditContext.create(bills[0].getDataEntityType().getName(), opKey, "CHECK");
        // 返回集合
        List<CheckResult> resultList = new LinkedList<>();
        // `Arrays.asList` wraps the same bill objects, so the sign changes made by `treatImBills`
        // are visible to journal building.
        List<DynamicObject> billList = Arrays.asList(bills);
        /*#5.出现异常时事务回滚 */
        try (TXHandle tx = TX.required()) {
            // The inner try sits inside the transaction block, so the catch can still call
            // `markRollback` on an open handle.
            try {
                // 1.查询有效且适用信控管控对象的方案集合
                List<CreditScheme> effectiveCreditSchemeList =
                    schemeService.getEffectiveCreditSchemeList();
                //先对库存单据的金额字段做正负处理
                treatImBills();
                // Schemes are handled one after another, and their results are appended to
                // `resultList` in scheme order.
                for (CreditScheme creditScheme : effectiveCreditSchemeList) {
                    // 2.构建流水集合
                    List<JournalGroup> journalGroupList = CreditJournalCreateServiceImpl
                        .doCreate(creditScheme, creditContext).buildJournals(billList);
                    // 空流水时跳过
                    if (journalGroupList == null || journalGroupList.size() < 1) {
                        // A scheme that yields no journal groups adds no results at all, not even
                        // validation results.
                        continue;
                    }
                    // A fresh archive service is created for each scheme.
                    ICreditArchiveService creditArchiveService =
                        CreditServiceFactory.doCreateCreditArchiveService();
                    // 3.1从档案中获取 有效的档案
                    ArchiveCollection archiveMap = creditArchiveService.queryArchives(creditScheme, journalGroupList);
                    // 3.2对档案进行校验 保存校验结果
                    List<CheckResult> validateResult = creditArchiveService.validateArchives(archiveMap, journalGroupList);
                    // Validation results are kept even when the archive collection turns out
                    // empty, and in that case no lock or check step runs.
                    resultList.addAll(validateResult);
                    // 4.档案为空时 不校验
                    if (!(archiveMap == null || archiveMap.isEmpty())) {
                        // 4.1锁住档案 构建本次流水校验结果集合
                        List<CheckResult> lockCheckResultList =
                            creditSyncLockService.tryApplyUpdate(journalGroupList);
                        // 4.2获取匹配的检查执行器 校验流水
                        List<CheckResult> checkResultList =
                            check(journalGroupList, archiveMap, creditScheme);
                        // 4.3收集当前操作事务对单据的校验结果
                        List<CheckResult> eachResult = Stream
                            .of(lockCheckResultList, checkResultList)
                            .flatMap(Collection::stream).collect(Collectors.toList());
                        // For each scheme, lock results come before checker results in the final
                        // list.
                        resultList.addAll(eachResult);
                    }
                }
            } catch (Exception exp) {
                // 异常情况收集
                logger.error("信控操作：{} 于check服务中存在异常：{}", opKey, exp);
                // The exception is written to the credit log first. It is then turned into a
                // single failing result for the first bill, so callers get a result instead of a
                // thrown exception.
                collectExpLog(exp);
                collectCheckExpResult(resultList, exp.toString());
                // Rollback undoes any writes made in this transaction, including the sign changes
                // if they were persisted.
                tx.markRollback();
            } finally {
                // Locks taken by tryApplyUpdate and the cached overdue bill numbers are released
                // whether the check passed, failed or threw.
                creditSyncLockService.releaseApplyUpdate();
                OverDueDayHelper.clear();
            }
        }
        // The size logged here includes validation, lock, check and exception results.
        logger.info("ccm--》check function end time:{},result size:{}", formatter.format(LocalDateTime.now()),resultList.size());

        // 转换结果并返回
        return convertResult(resultList);
    }

    /**
     * 校验
     *
     * @param journalGroups 插入流水
     * @param archives 信控档案
     * @param creditScheme 信控方案
     * @return 校验结果
     */
    private List<CheckResult> check(List<JournalGroup> journalGroups, ArchiveCollection archives,
        CreditScheme creditScheme) {
        // The audit scope `ccm.check` closes automatically when the method returns.
        try (Auditable audit = Audit.audit("ccm.check")) {
            List<CheckResult> results = new ArrayList<>(journalGroups.size());
            // The quota type decides which `CreditChecker` implementation is used for every
            // journal group of this scheme.
            String quotaType = creditScheme.getQuotaType().getQuotaType();
            CreditChecker creditChecker =
                CreditServiceFactory.doCreateCreditChecker(quotaType);
            logger.info("信控方案:{},检查形式:{}", creditScheme.getName(), quotaType);
            // Each journal group gets exactly one result, checked against the same archive
            // collection.
            for (JournalGroup journalGroup : journalGroups) {
                results.add(creditChecker.check(journalGroup, archives));
            }
            return results;
        }
    }

    @Override
    public void close() throws Exception {
        // `schemeService` is closed but not cleared, so a second `close` would close it again.
        if (schemeService != null) {
            schemeService.close();
        }
        // The lock service is set to null after closing, so a repeated `close` skips it.
        if (this.creditSyncLockService != null) {
            creditSyncLockService.close();
            creditSyncLockService = null;
        }
    }

    /**
     * 针对实体标识包含im_的单据特殊处理
     * 根据ischargeoff和库存事务的业务方向bizdirection判断是否需要取负，
     * 对信控实体配置字段中需要取反的分录金额字段统一取正或取负
     */
    private void treatImBills() {
        // Caches the columns to normalise for each entity name, so the configuration lookups run
        // once per entity type rather than once per bill.
        Map<String,Set<String>> needInverseColumnsMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            /*#1.实体标识包含im_则进来*/
            if (bill.getDataEntityType().getName().contains("im_") && bill.containsProperty("invscheme") && bill.containsProperty("ischargeoff")) {
                String billEntity = bill.getDataEntityType().getName();
                Boolean isChargeOff = bill.getBoolean("ischargeoff");
                DynamicObject invScheme = bill.getDynamicObject("invscheme");
                if (invScheme != null
                    && invScheme.containsProperty("bizdirection")
                    && invScheme.getString("bizdirection") != null
                ) {
                    /*#2.取库存事务的业务方向*/
                    String bizDirection = invScheme.getString("bizdirection");
                    /*2.1判断是否需要取负*/
                    boolean isNeedInverse  = false;
                    // Negative amounts apply to a normal bill with direction `1` or a charge-off
                    // bill with direction `0`. Example: not charged off with direction `1` makes
                    // `80` become `-80`. Charged off with direction `1` makes `-50` become `50`.
                    if ((!isChargeOff && "1".equals(bizDirection))
                        || (isChargeOff && "0".equals(bizDirection))) {
                        isNeedInverse = true;
                    }
                    // Columns here are fields configured for credit control that are also flagged
                    // as inverse in the inventory field settings. `retainAll` works on the fresh
                    // set built by `getEntityConfigColumns`.
                    Set<String>ccmEntityConfigColumns = needInverseColumnsMap.get(billEntity);
                    if(ccmEntityConfigColumns == null) {
                        ccmEntityConfigColumns = getEntityConfigColumns(billEntity);
                        Set<String> imNeedInverseColumns = getImNeedInverseColumns(billEntity);
                        ccmEntityConfigColumns.retainAll(imNeedInverseColumns);
                        needInverseColumnsMap.put(billEntity,ccmEntityConfigColumns);
                    }
                    /*2.2分录字段先取绝对值，需要取负时再取负*/
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry: entrys) {
                        for (String column : ccmEntityConfigColumns) {
                            BigDecimal value = entry.getBigDecimal(column);
                            // A missing amount is treated as zero and written back as zero.
                            if (value == null) {
                                value = BigDecimal.ZERO;
                            }
                            if (isNeedInverse) {
                                value = value.abs().negate();
                            } else {
                                value = value.abs();
                            }
                            // The value is written into the bill entry in place. Journal building
                            // later in this check reads the normalised amount.
                            entry.set(column,value);
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取实体的配置参数要求的字段
     */
    private Set<String> getEntityConfigColumns(String entityKey) {
        // Returns an empty set, without `billno`, when the entity has no credit configuration.
        Set<String>selectors = new HashSet<>();
        // The credit configuration is looked up from cache by the entity name.
        DynamicObject entityConfig = BusinessDataServiceHelper.loadSingleFromCache(entityKey,"ccm_entityconfig");
        if (entityConfig == null) {
            return selectors;
        }
        DynamicObjectCollection selectorEntry = entityConfig.getDynamicObjectCollection("selectors");
        for (DynamicObject selectorRow : selectorEntry) {
            selectors.add(selectorRow.getString("field"));
        }
        // `billno` is always added to a non-empty result. It survives the later intersection only
        // if it is also flagged as inverse.
        selectors.add("billno");
        return selectors;
    }

    /**
     * 获取反冲需要取负的字段
     */
    private Set<String> getImNeedInverseColumns(String billEntity) {
        // The map is keyed by the setting entry's `field` value, and each value maps sub-field
        // names to their values.
        Map<String, Map<String, Object>> settingMap =
            getColumnsSetting(billEntity, "id,bill,entry.field,entry.isinverse");
        Set<String> needInverseColumnSet = new HashSet<>();
        // 收集标记为取反的字段
        for (Map.Entry<String, Map<String, Object>> fieldSetting : settingMap.entrySet()) {
            Map<String, Object> setting = fieldSetting.getValue();
            Boolean isinverse = (Boolean) setting.get("isinverse");
            // A null or false `isinverse` leaves the field out.
            if (isinverse != null && isinverse) {
                needInverseColumnSet.add(fieldSetting.getKey());
            }
        }
        return needInverseColumnSet;
    }

    /**
     * 获取固定单据字段配置
     *
     * @param billEntity binding entityKey
     * @param selectFields selectors
     * @return map of values
     */
    private Map<String, Map<String, Object>> getColumnsSetting(String billEntity,
        String selectFields) {
        Map<String, Map<String, Object>> result = new HashMap<>(256);
        // Only an enabled setting row for this bill entity is loaded, and a single row is read
        // from cache.
        QFilter f = new QFilter("bill", "=", billEntity);
        f = f.and("enable", "=", "1");
        DynamicObject setting = BusinessDataServiceHelper
                .loadSingleFromCache("im_billfieldsetting", selectFields,
                        f.toArray());
        if (setting != null) {
            // Entry sub-field names come from the dotted selectors. For
            // `id,bill,entry.field,entry.isinverse` this yields `field` and `isinverse`, and skips
            // `id` and `bill`.
            String[] fields = selectFields.split(",");
            Set<String> entryFields = new HashSet<>();
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i];
                // `> 0` skips selectors that have no dot or only a leading dot.
                if (field.indexOf('.') > 0) {
                    entryFields.add(field.substring(field.indexOf('.') + 1));
                }
            }
            DynamicObjectCollection entrys = setting.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Map<String, Object> fieldProps = new HashMap<>(entryFields.size());
                String filedKey = entry.getString("field");
                for (String entryField : entryFields) {
                    fieldProps.put(entryField, entry.get(entryField));
                }
                // If two entries share the same field key, the later one overwrites the earlier.
                result.put(filedKey, fieldProps);
            }
        }
        // Returns an empty map when no enabled setting exists.
        return result;
    }

}
