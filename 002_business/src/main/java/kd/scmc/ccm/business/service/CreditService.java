/*
 * Drives credit control for business bills. It finds the credit schemes that apply to a bill's
 * credit organizations and operation. For each scheme it builds or loads journals, loads the
 * archives those journals' dimension values point to, validates them, and then checks or updates
 * balances through the scheme's plugin proxy. Check, update and rebuild share one preamble
 * (context, schemes, scheme validation) and take a distributed lock keyed by scheme id and
 * dimension value before reloading archives, so a bill whose archive is locked by another caller
 * is refused instead of interleaved. The remaining public methods answer report queries (amount,
 * days, overdue amount) by reading ccm_archive rows and overdue bill data directly.
 */
package kd.scmc.ccm.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.ccm.business.helper.OverDueDayHelper;
import kd.scmc.ccm.business.analysesum.AnalyseSumOverdueBillQueryHelper;
import kd.scmc.ccm.business.analysesum.QueryAmountSumResult;
import kd.scmc.ccm.business.analysesum.QueryDaySumResult;
import kd.scmc.ccm.business.analysesum.QueryOverdueAmtResult;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchiveServiceImpl;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.business.balance.CreditBalanceQuerier;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.common.util.CreditContext;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.pojo.journal.Journal;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.plugin.CreditPluginProxy;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.helper.CreditSchemeValidatorHelper;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.DimensionReader;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.common.util.DateUtil;
import kd.scmc.ccm.business.service.applylock.CreditSyncApplyService;

/**
 * 
 * 步骤：<br>
 * 1、CreditService构造方法 ：传入CreditServiceFacade用于操作数据库，便于测试<br>
 * 2、check()：预校验<br>
 * 2.1、createContext : 创建上下文<br>
 * 2.2、getSchemes ： 获取方案<br>
 * 2.3、checkScheme : 校验方案合法性<br>
 * 2.4、validator.validateArchives ：检查档案合法性<br>
 * 2.5、pluginProxy.check : 插件扩展点<br>
 * 3、update()： 更新（预校验、构建流水、同步更新档案余额 三合一）<br>
 * 3.1、createContext: 创建上下文 <br>
 * 3.2、getSchemes: 获取方案 <br>
 * 3.3、checkScheme: 校验方案合法性<br>
 * 3.4、facade.loadJournals: 加载历史流水（反向操作）<br>
 * 3.5、pluginProxy.buildJournals: 构建流水（正向操作） <br>
 * 3.6、validator.validateArchives ：检查档案合法性<br>
 * 3.7、pluginProxy.update: 余额变更<br>
 * 3.8、facade.deleteJournals(): 删除流水<br>
 * 3.9、facade.saveJournals: 保存流水<br>
 * 3.10、facade.saveArchives: 保存档案<br>
 *
 */
public class CreditService {
    private static final TrackLogService trackLog = new TrackLogService(CreditService.class, "ccm");
    private static final Log logger = LogFactory.getLog(CreditService.class);
    // 逾期数据数组下标：最早单据日期、逾期金额合计
    private final static Integer Code_MAXOVERDUEDAY = 0;
    private final static Integer Code_SUMOVERDUEAMT = 1;
    /**
     * Scheme, entity-config, journal and archive access for the check, update and rebuild paths
     * goes through this object. rebuildJournals reads its scheme with SchemeReader, and the report
     * queries mostly call platform service helpers directly.
     */
    private CreditServiceFacade facade;

    public CreditService() {
        // The no-argument constructor wires the database-backed facade; the other constructor lets
        // any facade subclass be injected.
        this.facade = new CreditServiceFacade();
    }

    // 可以替换成内存级实现，方便测试
    public CreditService(CreditServiceFacade facade) {
        this.facade = facade;
    }

    /**
     * 信用查询可用额度<br>
     *
     * @param bill 业务单据
     * @return
     */
    public List<QueryBalanceResult> queryBalance(DynamicObject bill) {
        // The context carries a null operate key and the action QUERYBALANCE, for which isOpMatch
        // accepts every bill strategy. A scheme therefore matches as soon as it has any strategy
        // for this bill's entity.
        long queryBalanceBeginTime = System.currentTimeMillis();
        logger.info("信用查询可用额度 queryBalance begin : " + new Date(queryBalanceBeginTime));
        String entityKey = bill.getDataEntityType().getName();
        logger.info("信用查询可用额度 queryBalance entityKey : " + entityKey);
        CreditContext context = CreditContext.create(entityKey, null, "QUERYBALANCE");
        logger.info("信用查询可用额度 queryBalance billid : " + bill.getPkValue());

        List<CreditScheme> creditSchemes = getSchemes(new DynamicObject[]{bill}, context, facade);
        List<QueryBalanceResult> resultList = new LinkedList<>();
        // 单据组织不存在关联的信用方案时返回该组织不参与信用管控的提示
        if (ObjectUtils.isEmpty(creditSchemes)) {
            QueryBalanceResult uncontrolledResult = new QueryBalanceResult();
            uncontrolledResult.setMessage(ResManager.loadKDString("该组织不参与信用管控。", "CreditService_0", "scmc-ccm-business"));
            resultList.add(uncontrolledResult);
            logger.info("信用查询可用额度 queryBalance creditSchemes is null : " + uncontrolledResult.getMessage());
            return resultList;
        }
        for (CreditScheme scheme : creditSchemes) {
            // A fresh querier is built per scheme, and the per-scheme results are concatenated in
            // the order getSchemes returned the schemes.
            CreditBalanceQuerier querier = new CreditBalanceQuerier(facade);
            resultList.addAll(querier.queryBalance(scheme, bill));
        }
        return resultList;
    }

    /**
     * 通过方案和维度值查询可用额度
     *
     * @param schemeId          方案id
     * @param dimensionvalueStrs 维度值
     * @return
     */
    public List<QueryBalanceResult> queryBalancebyScheme(Long schemeId, Set<String> dimensionvalueStrs) {
        // Each input string becomes a DimensionValue bound to the scheme's own dimension, so the
        // strings must already be in that dimension's value format.
        Set<DimensionValue> dimensionValues = new HashSet<>(dimensionvalueStrs.size());
        CreditScheme scheme = facade.getScheme(schemeId);
        for (String dimensionvalueStr : dimensionvalueStrs) {
            DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
            dimensionValue.setValue(dimensionvalueStr);
            dimensionValues.add(dimensionValue);
        }
        CreditBalanceQuerier querier = new CreditBalanceQuerier(facade);
        return querier.queryBalance(scheme, dimensionValues);
    }

    /**
     * 信用检查<br>
     * 1、builds journals <br>
     * 2、verify archives <br>
     * 3、check balance <br>
     *
     * @param bills
     * @param operateKey
     * @return
     */
    public List<CheckResult> check(DynamicObject[] bills, String operateKey) {
        // This return is required because createContext reads bills[0] and would fail on an empty
        // array; no scheme lookup happens for empty input.
        if (bills == null || bills.length == 0) {
            return new ArrayList<>(0);
        }
        // The entity key comes from the first bill only, so every bill in the array is treated as
        // the same entity.
        CreditContext context = createContext(bills, operateKey, "CHECK");// 创建上下文

        List<CreditScheme> schemes = getSchemes(bills, context, facade);// 获取方案
        // Scheme validation is delegated to CreditSchemeValidatorHelper before any journal is
        // built or any lock is taken.
        checkScheme(schemes);
        List<CheckResult> results = new LinkedList<CheckResult>();
        List<DynamicObject> billList = Arrays.asList(bills);

        /**
         * 库存单据根据业务方向与是否冲销判断金额字段是否取反
         */
        Map<String, Set<String>> needInverseColumnsMap = new HashMap<String, Set<String>>(16);
        // Only for bills whose entity name contains "im_" and which have both invscheme and
        // ischargeoff. For these, the amount columns on billentry rows are rewritten in place
        // before journals are built, so the journals read the signed values.
        for (DynamicObject bill : billList) {
            if (bill.getDataEntityType().getName().contains("im_")  && bill.containsProperty("invscheme") && bill.containsProperty("ischargeoff")) {
                String billEntity = bill.getDataEntityType().getName();
                Boolean isChargeOff = bill.getBoolean("ischargeoff");
                DynamicObject invScheme = bill.getDynamicObject("invscheme");
                if (invScheme != null && invScheme.containsProperty("bizdirection") && invScheme.getString("bizdirection") != null) {
                    String bizDirection = invScheme.getString("bizdirection");
                    boolean isNeedInverse = false;
                    // Because && binds tighter than ||, the value is made negative when the bill
                    // is not a charge-off and bizdirection is "1", or is a charge-off and
                    // bizdirection is "0". Any other combination makes it positive. Example: an
                    // amount of 100 with ischargeoff false and bizdirection "1" becomes -100; with
                    // bizdirection "0" it stays 100.
                    if (!isChargeOff && "1".equals(bizDirection) || isChargeOff && "0".equals(bizDirection)) {
                        isNeedInverse = true;
                    }
                    Set<String> ccmEntityConfigColumns = needInverseColumnsMap.get(billEntity);
                    // The column set is computed once per entity key per call and cached in
                    // needInverseColumnsMap. It is the intersection of ccm_entityconfig selector
                    // fields and the im_billfieldsetting fields flagged isinverse. retainAll works
                    // on the fresh set that getEntityConfigColumns returns.
                    if (ccmEntityConfigColumns == null) {
                        ccmEntityConfigColumns = getEntityConfigColumns(billEntity);
                        Set<String> imNeedInverseColumns = getImNeedInverseColumns(billEntity);
                        ccmEntityConfigColumns.retainAll(imNeedInverseColumns);
                        needInverseColumnsMap.put(billEntity, ccmEntityConfigColumns);
                    }
                    // The entry collection key is fixed to billentry. A null amount becomes zero
                    // and is written back, so null columns come out of this step as 0.
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : entrys) {
                        for (String column : ccmEntityConfigColumns) {
                            BigDecimal value = entry.getBigDecimal(column);
                            if (value == null) {
                                value = BigDecimal.ZERO;
                            }
                            if (isNeedInverse) {
                                // abs() is taken before negate() so the result does not depend on
                                // the stored sign: both 50 and -50 become -50, and both become 50
                                // in the else branch.
                                value = value.abs().negate();
                            } else {
                                value = value.abs();
                            }
                            entry.set(column, value);
                        }
                    }
                }
            }
        }

        // One lock service serves every scheme in this call and is closed in the finally block,
        // whether check returns or throws.
        CreditSyncApplyService lock = CreditSyncApplyService.doCreate();
        long checktryLockTime = 0;
        try {
            CreditArchiveServiceImpl validator = CreditArchiveServiceImpl.doCreate();
            for (CreditScheme scheme : schemes) {
                CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme, context, facade);

                // 1、构建流水
                List<JournalGroup> journalGroups = pluginProxy.buildJournals(billList);
                // 2、使用流水中的维度值加载档案
                List<DimensionValue> dimensionValues = getDimensionValues(journalGroups);
                // Archives are loaded once before any lock so missing or invalid archives are
                // reported early. A scheme whose load comes back empty is skipped without locking
                // or checking balances.
                ArchiveCollection preloadArchives = pluginProxy.loadArchives(dimensionValues);
                // 3、校验档案有效性，提前校验
                List<CheckResult> preloadValidateResult = validator.validateArchives(preloadArchives, journalGroups);
                results.addAll(preloadValidateResult);
                // 档案集合为空时没有档案表示不需要重新加载档案、判断额度等操作
                if (ObjectUtils.isEmpty(preloadArchives)) {
                    continue;
                }

                /*
                 * 4、分布式锁关键入口
                 */
                checktryLockTime = System.currentTimeMillis();
                logger.info("检查信用余额 check---tryLock begin : " + checktryLockTime + "({})" + new Date(checktryLockTime));
                // tryLock removes from journalGroups every group it could not lock and adds a
                // failure result, so the validation and balance check below only see locked
                // groups. The returned keys are not kept here; release is left to the finally
                // block.
                tryLock(journalGroups, lock, results, "CHECK");

                // 5、加载档案
                ArchiveCollection archives = pluginProxy.loadArchives(dimensionValues);

                // 6、校验档案有效性
                List<CheckResult> validateResult = validator.validateArchives(archives, journalGroups);
                results.addAll(validateResult);
                // 7、校验档案余额，支持插件扩展点
                List<CheckResult> checkResults = pluginProxy.check(journalGroups, archives);
                results.addAll(checkResults);
            }
            return results;
        } finally {
            // 关闭所有锁
            lock.close();
            // OverDueDayHelper is cleared after every check, on normal return and on exception
            // alike.
            OverDueDayHelper.clear();
            long closeLockTime = System.currentTimeMillis();
            logger.info("检查信用余额 check---本次分布式锁（创建时间） ： " + checktryLockTime + "({})", new Date(checktryLockTime));
            logger.info("检查信用余额 check---本次分布式锁（释放时间） ： " + closeLockTime + "({})", new Date(closeLockTime));
            logger.info("检查信用余额 check---本次分布式锁（创建到全部释放）耗时 ： " + (closeLockTime - checktryLockTime) + "ms。");
        }
    }

    /**
     * <p>逐条流水尝试加锁，加锁失败时移除该流水组并保存失败记录</p>
     *
     * @param journalGroups
     * @param lock
     * @param results
     * @param timepoint
     * @return 构造的锁key
     */
    private List<String> tryLock(List<JournalGroup> journalGroups,
                                 CreditSyncApplyService lock,
                                 List<CheckResult> results,
                                 String timepoint) {
        // The key format is scheme id, a colon, then the dimension value string; scheme 1001 with
        // value V gives "1001:V". Null or empty groups return an empty key list without touching
        // the lock.
        List<String> lockKeys = new ArrayList<>();
        if (journalGroups == null || journalGroups.size() < 1) {
            logger.info("CreditService.tryLock 入参流水组 journalGroups is null");
            return lockKeys;
        }
        Iterator<JournalGroup> journalGroupIterator = journalGroups.iterator();
        while (journalGroupIterator.hasNext()) {
            JournalGroup journalGroup = journalGroupIterator.next();
            boolean journalGroupRemoved = false;
            // On the first journal whose key cannot be taken, the whole group gets one failure
            // result and one fail record, and the rest of its journals are skipped by the break.
            // Keys already taken for earlier journals of that group stay in lockKeys.
            for (Journal journal : journalGroup.getJournals()) {
                String lockKey = journal.getScheme().getId() + ":" + journal.getDimensionValue().getValue();
                logger.info("CreditService.tryLock构造lockkey用于判断是否存在并发锁，lockkey(schemeid:dimensionvalue) ： {}", lockKey);
                if (!lock.tryLock(lockKey)) {
                    CheckResult checkResult = new CheckResult(journalGroup.getScheme(), journalGroup.getMainEntityKey());
                    checkResult.setSuccess(false);
                    checkResult.setBillno(journalGroup.getBillNo());
                    String messageTemplate = ResManager.loadKDString("单据对应的信用档案存在并发锁（%s），请稍后再试。", "CreditService_3", "scmc-ccm-business");
                    checkResult.setMessage(String.format(messageTemplate, lockKey));
                    // The text says ten attempts, but the wait comes from CreditSyncApplyService,
                    // not from this method.
                    logger.info("CreditService.tryLock已尝试10次获取锁失败: {}", messageTemplate);
                    logger.info("CreditService.tryLock存在并发锁，并移除了当前流水组--单据类型：{} , 单据编号 ：{} ", journalGroup.getMainEntityKey(), journalGroup.getBillNo());
                    results.add(checkResult);
                    // Removal goes through the iterator, so the list the caller passed in shrinks;
                    // callers read that same list afterwards.
                    journalGroupIterator.remove();
                    logger.info("CreditService.tryLock存在并发锁，移除当前流水组成功！");
                    journalGroupRemoved = true;
                    // The fail record stores bill id, entity, operation, scheme and the caller's
                    // timepoint (CHECK, UPDATE, REBUILD_H or REBUILD_N) with status "0". It is
                    // saved in a requiresNew transaction, so it commits independently of any
                    // surrounding transaction.
                    DynamicObject journalFailRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("ccm_journal_failrecord"));
                    journalFailRecord.set("billid", journal.getMainBillId());
                    journalFailRecord.set("mainentitykey", journal.getMainEntityKey());
                    journalFailRecord.set("optype", journal.getOp());
                    journalFailRecord.set("timepoint", timepoint);
                    journalFailRecord.set("scheme", journal.getScheme().getId());
                    journalFailRecord.set("status", "0");
                    journalFailRecord.set("createtime", new Date());
                    logger.info("保存信用流水失败记录 保存失败记录 ");
                    try (TXHandle tx = TX.requiresNew()) {
                        Object[] saveJournalResult = SaveServiceHelper.save(new DynamicObject[]{journalFailRecord});
                        logger.info("保存信用流水失败记录 结果 ： " + SerializationUtils.toJsonString(saveJournalResult));
                    }
                    break;
                } else {
                    // Only a key actually taken is recorded; update later force-unlocks every key
                    // in this list.
                    lockKeys.add(lockKey);
                    logger.info("CreditService.tryLock不存在并发锁，且流水(journal)信息如下：");
                    logger.info("单据类型：{} ，单据编号：{} ，操作：{} ，信用方向：{} ，本次信用额度：{} ", journal.getMainEntityKey(), journal.getBillNo(), journal.getOp(), journal.getDirection(), journal.getAmount());
                }
            }
            // Each removed group is written once to the track log, after its journal loop ends.
            if (journalGroupRemoved) {
                writeAnalysisLog(journalGroup);
            }
        }
        return lockKeys;
    }

    private void checkScheme(List<CreditScheme> schemes) {
        CreditSchemeValidatorHelper.validate(schemes);
    }

    /**
     * 扣减信用余额
     *
     * @param bills
     * @param operateKey 单据操作标识
     * @return
     */
    public List<CheckResult> reduceBalance(DynamicObject[] bills, String operateKey) {
        logger.info("扣减信用余额 reduceBalance begin : " + System.currentTimeMillis());
        // Behaves exactly like increaseBalance. Whether balances go down or up is decided inside
        // updateAndReturnLock by comparing the operate key with each scheme's updateOp.
        return update(bills, operateKey);
    }

    /**
     * 增加信用余额
     *
     * @param bills
     * @param operateKey 单据操作标识
     * @return
     */
    public List<CheckResult> increaseBalance(DynamicObject[] bills, String operateKey) {
        logger.info("增加信用余额 increaseBalance begin : " + System.currentTimeMillis());
        return update(bills, operateKey);
    }

    /**
     * <p>更新信用余额并返回锁key，正常结束时由调用方解锁</p>
     *
     * @param bills      业务单据
     * @param operateKey 操作key
     * @return 检查结果（checkResults）与锁key（lockKeys）
     */
    public Map<String, List> updateAndReturnLock(DynamicObject[] bills, String operateKey) {
        long beginupdatetime = System.currentTimeMillis();
        logger.info("更新信用余额update begin:" + beginupdatetime);
        // Empty input returns a map with neither "checkResults" nor "lockKeys", so update()
        // returns null for it.
        if (bills == null || bills.length == 0) {
            return new HashMap<>();
        }
        CreditContext context = createContext(bills, operateKey, "UPDATE");// 创建上下文
        logger.info("更新信用余额 update createContext:" + SerializationUtils.toJsonString(context));
        List<CreditScheme> schemes = getSchemes(bills, context, facade);// 获取方案
        logger.info("更新信用余额 update getSchemes scheme.size : {}", schemes != null ? schemes.size() : 0);
        checkScheme(schemes);// 校验方案状态
        logger.info("更新信用余额 update checkScheme 校验方案状态finished!");

        List<CheckResult> results = new LinkedList<>();
        List<JournalGroup> saveableJournalGroups = new LinkedList<>();
        List<JournalGroup> deleteableJournalGroups = new LinkedList<>();
        List<CreditArchive> updateableArchives = new LinkedList<>();
        // Bill ids are used only to find previously saved journals when the operation is a reverse
        // one.
        Set<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        logger.info("更新信用余额 update billIds.size: {}", billIds != null ? billIds.size() : 0);
        List<DynamicObject> billList = Arrays.asList(bills);

        CreditSyncApplyService lock = CreditSyncApplyService.doCreate();
        long updatetryLockTime = 0;
        try {
            long beginupdateLocktime = System.currentTimeMillis();
            logger.info("更新信用余额 update lock begin time: " + new Date(beginupdateLocktime));
            CreditArchiveServiceImpl validator = CreditArchiveServiceImpl.doCreate();

            // Keys from every scheme accumulate here and are returned so the caller can
            // force-unlock them after its own work is done.
            List<String> lockKeys = new ArrayList<>();
            // 按方案构造或加载流水，校验档案并更新余额
            for (CreditScheme scheme : schemes) {
                long beginloopschemetime = System.currentTimeMillis();
                logger.info("更新信用余额 update begin loop schemes : " + new Date(beginloopschemetime));
                String updateOp = scheme.getBillStrategy(context.getEntityKey()).getUpdateOp();
                // A scheme counts as reverse when the operate key differs from its strategy's
                // updateOp. isSchemeMatch kept only strategies where the key equals updateOp or
                // appears in reverseOps, so with updateOp A and operate key B, B must be a reverse
                // op, and existing journals are loaded for deletion instead of built.
                boolean isReverse = !Objects.equals(updateOp, context.getOperateKey());// 是否反向操作
                logger.info("更新信用余额 update loop scheme id : " + scheme.getId() + "-----本次更新操作 : " + updateOp + "----- 是否反向操作 : " + isReverse);
                CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme, context, facade);
                long beginbuildjournaltime = System.currentTimeMillis();
                logger.info("更新信用余额 update beginbuildjournal : " + new Date(beginbuildjournaltime));
                List<JournalGroup> journalGroups = null;
                if (isReverse) {
                    boolean isReverseForMultiBs = false;
                    Set<String> updateOpSet = new HashSet<>(16);
                    // When the scheme reverses across all bill strategies, the code counts this
                    // entity's strategies that list the operate key as a reverse op and collects
                    // their updateOps. Example: two strategies with updateOps X and Y both listing
                    // the key give a count of 2, so journals saved under X and Y are loaded. A
                    // count of 1 falls back to the single updateOp.
                    if (scheme.isReverseForAllBS()) {
                        int count = 0;
                        for (BillStrategy bs : scheme.getBillStrategies()) {
                            if (context.getEntityKey().equals(bs.getEntityKey())) {
                                if (bs.getReverseOps().contains(operateKey)) {
                                    count++;
                                    updateOpSet.add(bs.getUpdateOp());
                                }
                            }
                        }
                        if (count > 1) {
                            isReverseForMultiBs = true;
                        }
                    }
                    if (isReverseForMultiBs) {
                        journalGroups = facade.loadJournals(scheme, context.getEntityKey(), updateOpSet, billIds);
                    } else {
                        journalGroups = facade.loadJournals(scheme, context.getEntityKey(), updateOp, billIds);
                    }
                    logger.info("更新信用余额 update---scheme id : " + scheme.getId() + "----- 反向操作 loadJournals ");
                    if (journalGroups != null) {
                        // Reverse journals are queued for deletion and forward journals for
                        // saving. Both lists span all schemes and are written only once, after the
                        // loop.
                        deleteableJournalGroups.addAll(journalGroups);
                        logger.info("更新信用余额 update---scheme id : " + scheme.getId() + "----- 反向操作 loadJournals 本次循环构造的流水组deleteableJournalGroups完成，数量为 : {}", journalGroups.size());
                    } else {
                        logger.info("更新信用余额 update---scheme id : " + scheme.getId() + "----- 反向操作 loadJournals 本次循环构造的流水组deleteableJournalGroups完成，数量为 : {}", 0);
                    }
                } else {
                    journalGroups = pluginProxy.buildJournals(billList);
                    logger.info("更新信用余额 update---scheme id : " + scheme.getId() + "----- 正向操作 buildJournals ");
                    if (journalGroups != null) {
                        saveableJournalGroups.addAll(journalGroups);
                        logger.info("更新信用余额 update---scheme id : " + scheme.getId() + "----- 正向操作 buildJournals 本次循环构造的流水组saveableJournalGroups完成，数量为 : {}", journalGroups.size());
                    } else {
                        logger.info("更新信用余额 update---scheme id : " + scheme.getId() + "----- 正向操作 buildJournals 本次循环构造的流水组saveableJournalGroups完成，数量为 : {}", 0);
                    }
                }

                // getDimensionValues returns an empty list for null groups, so a reverse load with
                // no history still reaches loadArchives safely.
                List<DimensionValue> dimensionValues = getDimensionValues(journalGroups);
                logger.info("更新信用余额 update---本次维度成员值dimensionValues: " + (dimensionValues != null ? SerializationUtils.toJsonString(dimensionValues) : "空"));
                ArchiveCollection preloadArchives = pluginProxy.loadArchives(dimensionValues);

                // The extra true argument selects the update-mode validation. The archive rules
                // themselves live in CreditArchiveServiceImpl.
                List<CheckResult> preloadValidateResult = validator.validateArchives(preloadArchives, journalGroups, true);
                results.addAll(preloadValidateResult);
                logger.info("更新信用余额 update---检查档案合法性 ArchiveValidator.validate : " + SerializationUtils.toJsonString(preloadValidateResult));
                // 档案集合为空时没有档案表示不需要重新加载档案、判断额度等操作
                if (ObjectUtils.isEmpty(preloadArchives)) {
                    logger.info("更新信用余额 update---preloadArchives : 没有后台档案 不需要后续检查了");
                    // results may hold failures from earlier schemes. deleteInvalidJournalGroup
                    // matches on scheme id as well as bill number, so each failure only keeps back
                    // groups of its own scheme.
                    if (isReverse && results.size() > 0) {
                        deleteInvalidJournalGroup(deleteableJournalGroups, results);
                    }
                    continue;
                }
                updatetryLockTime = System.currentTimeMillis();

                // 分布式锁入口
                logger.info("更新信用余额 update---tryLock begin : " + updatetryLockTime + "({})" + new Date(updatetryLockTime));
                // The keys taken for this scheme join lockKeys so they can be released after save,
                // either by update() or by the caller of this method.
                List<String> keys = tryLock(journalGroups, lock, results, "UPDATE");
                if (keys != null) {
                    lockKeys.addAll(keys);
                }
                logger.info("更新信用余额 update---tryLock end : " + System.currentTimeMillis());

                logger.info("更新信用余额 update---loadArchives begin ：" + System.currentTimeMillis());
                // Archives are reloaded after locking, as in check, so the update is applied to
                // the state current once the locks are held.
                ArchiveCollection archives = pluginProxy.loadArchives(dimensionValues);
                logger.info("更新信用余额 update---loadArchives end : " + System.currentTimeMillis());

                List<CheckResult> validateResult = validator.validateArchives(archives, journalGroups, true);
                results.addAll(validateResult);

                // 反向操作时，校验失败单据的流水不删除
                if (isReverse && results.size() > 0) {
                    deleteInvalidJournalGroup(deleteableJournalGroups, results);
                }
                // isReverse tells the plugin whether to apply the journals forward or to take them
                // back out of the archive balances.
                List<CheckResult> updateResults = pluginProxy.update(journalGroups, archives, isReverse);
                results.addAll(updateResults);

                updateableArchives.addAll(archives.values());
            }
            // 删除旧流水，保存新流水与档案
            facade.deleteJournals(deleteableJournalGroups);
            facade.saveJournals(saveableJournalGroups);
            facade.saveArchives(updateableArchives);

            writeAnalysisLog(results, saveableJournalGroups, deleteableJournalGroups);

            // The map is read by update() and by external callers under these two fixed keys.
            Map<String, List> resultMap = new HashMap<>();
            resultMap.put("checkResults", results);
            resultMap.put("lockKeys", lockKeys);
            return resultMap;
        } catch (Exception e) {
            // Locks are closed only on failure. On success the lock service is left open and
            // release is the caller's job through the returned keys. If no lock was attempted,
            // updatetryLockTime is still 0, so the logged duration is the raw current time.
            lock.close();
            long closeLockTime = System.currentTimeMillis();
            logger.info("更新信用余额 update---本次分布式锁（创建时间） ： " + updatetryLockTime + "({})", new Date(updatetryLockTime));
            logger.info("更新信用余额 update---本次分布式锁（释放时间） ： " + closeLockTime + "({})", new Date(closeLockTime));
            logger.info("更新信用余额 update---本次分布式锁（创建到）耗时 ： {} ms。", closeLockTime - updatetryLockTime);
            // 释放锁后重新抛出异常
            throw e;
        }
    }

    /**
     * 平台更新信用余额（预校验、构建流水、同步更新档案余额 三合一），结束后释放锁
     *
     * @param bills
     * @param operateKey
     * @return
     */
    public List<CheckResult> update(DynamicObject[] bills, String operateKey) {
        // lockKeys is filled only after updateAndReturnLock returns. If that call throws, the list
        // stays empty and release relies on the catch block's lock.close().
        List<String> lockKeys = new ArrayList<>();
        try {
            Map<String, List> resMap = updateAndReturnLock(bills, operateKey);
            if (resMap.get("lockKeys") != null) {
                lockKeys.addAll(resMap.get("lockKeys"));
            }
            return resMap.get("checkResults");
        } finally {
            if (lockKeys.size() > 0) {
                // Every key taken across all schemes is force-unlocked in one call, whether or not
                // the results contain failures.
                DLock.forceUnlock(lockKeys.toArray(new String[0]));
                logger.info("更新信用余额，释放锁：" + lockKeys);
            }
        }
    }

    /**
     * Logs, to both the logger and the track log, a group that was dropped because its lock could
     * not be taken.
     */
    private void writeAnalysisLog(JournalGroup journalGroup) {

        logger.info("单据类型：{} ，单据编号：{} 产生的流水由于分布式锁未获取到导致相关流水删除。", journalGroup.getMainEntityKey(), journalGroup.getBillNo());
        String formatMsg = String.format("bill entitykey: %1$s ，billno: %2$s create journal have deleted.", journalGroup.getMainEntityKey(), journalGroup.getBillNo());
        trackLog.info(formatMsg);
    }

    /**
     * Writes up to three independent entries: all check results serialized, then the bill numbers
     * of saved groups, then those of deleted groups. Each entry is written only when its list is
     * non-empty.
     */
    private void writeAnalysisLog(List<CheckResult> results, List<JournalGroup> saveableJournalGroups, List<JournalGroup> deleteableJournalGroups) {
        if (results.size() > 0) {
            String resultStr = SerializationUtils.toJsonString(results);
            logger.info("信控更新操作存在问题:{}", resultStr);
            trackLog.info("credit update exist" + resultStr);
        }
        if (saveableJournalGroups.size() > 0) {
            List<String> saveBillNoStr = saveableJournalGroups.stream().map(JournalGroup::getBillNo).collect(Collectors.toList());
            logger.info("credit update saveablejournalgroups:{}", saveBillNoStr);
            trackLog.info("credit update saveablejournalgroups" + saveBillNoStr);
        }
        if (deleteableJournalGroups.size() > 0) {
            List<String> deleteBillNoStr = deleteableJournalGroups.stream().map(JournalGroup::getBillNo).collect(Collectors.toList());
            logger.info("credit update deleteablejournalgroups:{}", deleteBillNoStr);
            trackLog.info("credit update deleteablejournalgroups" + deleteBillNoStr);
        }
    }

    /**
     * @param deleteableJournalGroups db中查出的可以删除的流水
     * @param results
     */
    private void deleteInvalidJournalGroup(List<JournalGroup> deleteableJournalGroups, List<CheckResult> results) {
        // Skips successful results and results without a bill number. Each failed result removes
        // at most one group with the same scheme id and bill number. Example: a failure for scheme
        // 7 and bill B1 against groups (7, B1) and (8, B1) removes only (7, B1), so only that
        // group's journals survive.
        for (CheckResult result : results) {
            String expBillNo = result.getBillno();
            if (expBillNo == null || "".equals(expBillNo)) {
                continue;
            }
            long schemeId = result.getSchemeId();
            if (result.isSuccess()) {
                continue;
            }
            // 移除校验失败单据在同一方案下的流水组，使其流水不被删除
            Iterator<JournalGroup> iterator = deleteableJournalGroups.iterator();
            while (iterator.hasNext()) {
                JournalGroup journalGroup = iterator.next();
                String billNo = journalGroup.getBillNo();
                if (billNo == null || "".equals(billNo)) {
                    continue;
                }

                long id = journalGroup.getScheme().getId();
                if (schemeId == id && expBillNo.equals(billNo)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * 获取维度成员
     *
     * @param journalGroups
     * @return
     */
    private List<DimensionValue> getDimensionValues(List<JournalGroup> journalGroups) {
        // Flattens every journal's dimension value in group order and keeps duplicates;
        // loadArchives receives the list as is.
        List<DimensionValue> dimensionValues = new LinkedList<>();
        if (journalGroups == null) {
            return dimensionValues;
        }
        for (JournalGroup journalGroup : journalGroups) {
            for (Journal journal : journalGroup.getJournals()) {
                dimensionValues.add(journal.getDimensionValue());
            }
        }
        return dimensionValues;
    }

    /**
     * @param bills
     * @param operateKey
     * @param creditAction
     * @return
     */
    private CreditContext createContext(DynamicObject[] bills, String operateKey, String creditAction) {
        // Only the first bill's entity is used, so callers must pass a non-empty array of one
        // entity type.
        String entityKey = bills[0].getDataEntityType().getName();
        return CreditContext.create(entityKey, operateKey, creditAction);
    }

    /**
     * 获取单据信用组织下与上下文匹配的方案
     *
     * @param bills
     * @param context
     * @param creditServiceFacade
     * @return
     */
    private List<CreditScheme> getSchemes(DynamicObject[] bills, CreditContext context, CreditServiceFacade creditServiceFacade) {
        // Distinct credit organizations are collected, each one's schemes are fetched,
        // non-matching schemes are dropped, and the rest are deduplicated by id. An empty
        // organization set yields no schemes.
        Set<Long> creditUnits = getBillOrgIds(bills, context, creditServiceFacade);// 获取信用组织
        Monitor.getDebugInfo().setOrgIds(creditUnits);
        // 根据信用组织获取方案
        List<CreditScheme> allSchemes = new LinkedList<>();
        for (Long orgId : creditUnits) {
            List<CreditScheme> schemes = creditServiceFacade.getSchemes(orgId);// 获取组织的方案
            for (CreditScheme scheme : schemes) {
                if (isSchemeMatch(scheme, context)) {
                    // A scheme shared by several organizations is kept once, at the position where
                    // it first appeared.
                    addIfAbsent(scheme, allSchemes);// 方案ID不存在时才添加
                } else {
                    Monitor.getDebugDetail(scheme).info(getClass(), "scheme not match");
                }
            }
        }
        return allSchemes;
    }

    /**
     * 获取信用组织
     *
     * @param bills
     * @param context
     * @param creditServiceFacade
     * @return
     */
    private Set<Long> getBillOrgIds(DynamicObject[] bills, CreditContext context, CreditServiceFacade creditServiceFacade) {
        // The organization field comes from the entity's ccm_entityconfig and may sit on an entry
        // or on the header. Null organizations are skipped and the set removes repeats: entry rows
        // with organizations 10, 10 and 11 give {10, 11}.
        EntityConfig config = creditServiceFacade.getConfig(context.getEntityKey());// 获取业务单据配置（ccm_entityconfig）
        Set<Long> creditUnits = new HashSet<>();// 信用组织
        Field orgField = config.getOrgField();// 信用组织字段
        if (orgField.getEntryKey() != null) {// 信用组织字段在分录上
            for (DynamicObject bill : bills) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(orgField.getEntryKey());
                for (DynamicObject row : entry) {
                    DynamicObject creditUnit = row.getDynamicObject(orgField.getKey());// 信用组织
                    if (creditUnit != null) {
                        creditUnits.add(creditUnit.getLong("id"));
                    }
                }
            }
        } else {
            for (DynamicObject bill : bills) {
                DynamicObject creditUnit = bill.getDynamicObject(orgField.getKey());// 信用组织
                if (creditUnit != null) {
                    creditUnits.add(creditUnit.getLong("id"));
                }
            }
        }
        return creditUnits;
    }

    /**
     * 判断方案是否匹配，同时移除本单据操作不匹配的单据策略
     *
     * @param scheme
     * @param context
     * @return
     */
    private boolean isSchemeMatch(CreditScheme scheme, CreditContext context) {
        // Strategies of other entities are left alone. Strategies of this entity that fail the
        // operation test are removed from the scheme's own list, so later calls such as
        // getBillStrategy and getBillStrategies see only matching ones. The result is true when at
        // least one strategy for this entity survives.
        List<BillStrategy> billStrategies = scheme.getBillStrategies();// 方案的单据策略
        boolean isMatch = false;
        // 去掉单据策略不匹配的
        for (Iterator<BillStrategy> iterator = billStrategies.iterator(); iterator.hasNext(); ) {
            BillStrategy billStrategy = iterator.next();
            if (Objects.equals(billStrategy.getEntityKey(), context.getEntityKey())) {
                if (!isOpMatch(billStrategy, context)) {
                    iterator.remove();
                    continue;
                }
                isMatch = true;
            }
        }
        return isMatch;
    }

    /**
     * @param billStrategy 单据策略
     * @param context
     * @return
     */
    private boolean isOpMatch(BillStrategy billStrategy, CreditContext context) {
        // CHECK matches the strategy's check ops; UPDATE matches its updateOp or its reverse ops;
        // QUERYBALANCE matches always; any other action matches nothing.
        if ("CHECK".equals(context.getCreditAction())) {
            return billStrategy.getCheckOps().contains(context.getOperateKey());// 单据策略中的检查操作
        }
        if ("UPDATE".equals(context.getCreditAction())) {
            return Objects.equals(context.getOperateKey(), billStrategy.getUpdateOp())// 单据策略中的updateOp
                    || billStrategy.getReverseOps().contains(context.getOperateKey());// 单据策略中的reverseOps
        }
        if ("QUERYBALANCE".equals(context.getCreditAction())) {// 查询可用额度
            return true;
        }
        return false;
    }

    private void addIfAbsent(CreditScheme scheme, List<CreditScheme> schemes) {
        // Linear search by id, so the first copy of a scheme is kept and later copies with the
        // same id are ignored.
        for (CreditScheme s : schemes) {
            if (Objects.equals(scheme.getId(), s.getId())) {
                return;
            }
        }
        schemes.add(scheme);
    }

    /**
     * 重建流水<br>
     * 按单据匹配的方案逐个重建流水
     *
     * @param bills
     * @param operateKey
     * @return
     */
    public List<CheckResult> rebuildJournal(DynamicObject[] bills, String operateKey) {
        if (bills == null || bills.length < 1) {
            return new ArrayList<>(0);
        }
        CreditContext context = createContext(bills, operateKey, "UPDATE");
        List<CreditScheme> schemes = getSchemes(bills, context, facade);
        checkScheme(schemes);
        // Each matched scheme is rebuilt by rebuildJournal0, and the results are concatenated in
        // scheme order.
        try (CreditSyncApplyService lock = CreditSyncApplyService.doCreate()) {
            List<CheckResult> results = new LinkedList<>();
            for (CreditScheme scheme : schemes) {
                results.addAll(rebuildJournal0(scheme, context, bills));
            }
            return results;
        }
    }

    /**
     * Skips scheme lookup and checkScheme and uses the caller's scheme as given; the rebuild
     * results are discarded.
     */
    public void rebuildJournal(CreditScheme scheme, DynamicObject[] bills, String operateKey) {
        if (bills == null || bills.length < 1) {
            return;
        }
        CreditContext context = createContext(bills, operateKey, "UPDATE");
        rebuildJournal0(scheme, context, bills);
    }

    /**
     * 重建流水<br>
     * 按参数中指定的方案重建流水
     *
     * @param bills
     * @param operateKey
     * @param parameters 需传schemeId
     * @return
     */
    public List<CheckResult> rebuildJournals(DynamicObject[] bills, String operateKey, Map<String, Object> parameters) {
        // schemeId must be present and hold a Long because it is cast directly. Only the first
        // scheme SchemeReader returns is used. isSchemeMatch is not applied, so that scheme's
        // strategies are not filtered by operation.
        if (bills == null || bills.length < 1 || parameters == null || parameters.get("schemeId") == null) {
            return new ArrayList<>(0);
        }
        CreditContext context = createContext(bills, operateKey, "UPDATE");
        Set<Long> schemeIdSet = new HashSet<>();
        schemeIdSet.add((Long) parameters.get("schemeId"));
        List<CreditScheme> schemesList = new SchemeReader().getSchemes(schemeIdSet);
        if (schemesList != null && !schemesList.isEmpty()) {
            CreditScheme scheme = schemesList.get(0);
            checkScheme(Collections.singletonList(scheme));
            return rebuildJournal0(scheme, context, bills);
        }
        return new ArrayList<>(0);
    }

    /**
     * 重建流水<br>
     * 1、加载历史流水并加锁<br>
     * 2、构建新流水并加锁<br>
     * 3、使用新旧流水维度加载档案并校验<br>
     * 4、冲回历史流水、按新流水更新档案<br>
     * 5、删除历史流水，保存新流水与档案<br>
     *
     * @param scheme
     * @param context
     * @param bills
     */
    private List<CheckResult> rebuildJournal0(CreditScheme scheme, CreditContext context, DynamicObject[] bills) {
        // Past journals are loaded by the context's operate key, not by updateOp. Both past and
        // new journals are locked, and any group that cannot be locked is removed and therefore
        // neither reversed, deleted nor saved. Archives are loaded for the union of both groups'
        // dimension values, so an archive touched only by the old journals is still rebalanced.
        Set<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> billList = Arrays.asList(bills);

        try (CreditSyncApplyService lock = CreditSyncApplyService.doCreate()) {
            CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme, context, facade);
            List<CheckResult> results = new LinkedList<>();
            List<JournalGroup> pastSavedJournals = facade.loadJournals(scheme, context.getEntityKey(), context.getOperateKey(), billIds);

            /*
             * 对历史流水与新流水加锁
             */
            tryLock(pastSavedJournals, lock, results, "REBUILD_H");

            List<JournalGroup> journalGroups = pluginProxy.buildJournals(billList);
            tryLock(journalGroups, lock, results, "REBUILD_N");

            List<DimensionValue> dimensionValues = getDimensionValues(journalGroups);
            List<DimensionValue> pastDimensionValues = getDimensionValues(pastSavedJournals);
            List<DimensionValue> allDimensionValues = new LinkedList<>();
            allDimensionValues.addAll(dimensionValues);
            allDimensionValues.addAll(pastDimensionValues);

            ArchiveCollection archives = pluginProxy.loadArchives(allDimensionValues);

            CreditArchiveServiceImpl validator = CreditArchiveServiceImpl.doCreate();
            // Only the newly built journals are validated. The past journals are then backed out
            // with update(..., true) before the new ones are applied with update(..., false), and
            // the results of both update calls are discarded.
            List<CheckResult> validateResult = validator.validateArchives(archives, journalGroups);
            results.addAll(validateResult);
            pluginProxy.update(pastSavedJournals, archives, true);
            pluginProxy.update(journalGroups, archives, false);
            facade.deleteJournals(pastSavedJournals);
            facade.saveJournals(journalGroups);
            facade.saveArchives(archives.values());
            return results;
        }
    }

    /**
     * 获取某信用方案下某信用组织的信用金额数据
     *
     * @param dimension      维度组
     * @param dimensionValues 维度成员
     * @return List<QueryAmountSumResult>
     */
    public List<QueryAmountSumResult> queryAmountSum(String dimension, List<String> dimensionValues) {
        List<QueryAmountSumResult> results = new ArrayList<>();
        // An empty dimension number or empty value list returns an empty list. The dimension must
        // also exist in ccm_dimension with a positive id, otherwise the result is empty.
        if (StringUtils.isEmpty(dimension) || dimensionValues == null || dimensionValues.isEmpty()) {
            return results;
        }
        QFilter dimensionFilter = new QFilter("number", "=", dimension);
        DynamicObject dimensionObject = BusinessDataServiceHelper.loadSingleFromCache("ccm_dimension", new QFilter[]{dimensionFilter});
        if (dimensionObject == null || dimensionObject.getPkValue() == null || (Long) dimensionObject.getPkValue() <= 0) {
            return results;
        }

        // Archives are restricted to schemes whose check type number is KZFW001. The same pattern
        // with other codes serves queryDaySum and queryOverdueAmt.
        DynamicObject[] archives = queryArchives(dimension, dimensionValues, "KZFW001");
        if (archives != null) {
            List<DynamicObject> normalArchives = getNormalArchives(archives);
            // Temp archives never produce rows of their own; their quotas are summed per related
            // normal archive id and merged into that archive's row.
            Map<Long, BigDecimal> tmpArchivesData = getTmpArchivesData(archives);

            for (DynamicObject archive : normalArchives) {
                QueryAmountSumResult result = new QueryAmountSumResult();
                Long archiveId = archive.getLong("id");
                DynamicObject scheme = archive.getDynamicObject("scheme");// 信用方案
                DynamicObject currency = scheme.getDynamicObject("currency");// 信用币种
                String dimensionValue = archive.getString("dimensionvalue");// 维度成员

                // 金额类型字段
                BigDecimal quotaAmt = archive.getBigDecimal("quota"); // 信用额度
                BigDecimal quotaTmpAmt = BigDecimal.ZERO;
                if (tmpArchivesData.get(archiveId) != null) {
                    quotaTmpAmt = tmpArchivesData.get(archiveId);// 临时额度（按关联的档案id汇总）
                }
                BigDecimal reduceAmt = archive.getBigDecimal("reducesum");// 已用信用
                BigDecimal increaseAmt = archive.getBigDecimal("increasesum");// 信用已恢复
                // 可用额度=信用额度+临时额度-已用信用+信用已恢复
                BigDecimal availableQuotaAmt = quotaAmt.add(quotaTmpAmt).subtract(reduceAmt).add(increaseAmt);

                // 维度组
                result.setDimension(dimension);
                // 维度成员
                result.setDimensionValue(dimensionValue);
                // 信用方案
                result.setScheme(scheme.getString("name"));
                result.setSchemeId((Long) scheme.getPkValue());
                // 信用币种
                result.setCurrency(currency.getString("name"));
                result.setCurrencyId((Long) currency.getPkValue());
                // 信用额度
                result.setQuotaAmt(quotaAmt);
                // 临时额度
                result.setQuotaTmpAmt(quotaTmpAmt);
                // 已用金额
                result.setReduceAmt(reduceAmt);
                // 已恢复金额
                result.setIncreaseAmt(increaseAmt);
                // 可用信用额度
                result.setAvailableQuotaAmt(availableQuotaAmt);

                results.add(result);
            }
        }

        return results;
    }

    /**
     * 获取某信用方案下某信用组织的逾期天数数据
     * 逾期天数：今天与单据满足条件中距今最久远的单据日期相差的天数
     *
     * @param dimension       维度组
     * @param dimensionValues 维度成员
     * @return List<QueryDaySumResult>
     */
    public List<QueryDaySumResult> queryDaySum(String dimension, List<String> dimensionValues) {
        List<QueryDaySumResult> results = new ArrayList<>();
        if (StringUtils.isEmpty(dimension) || dimensionValues == null || dimensionValues.isEmpty()) {
            return results;
        }
        QFilter dimensionFilter = new QFilter("number", "=", dimension);
        DynamicObject dimensionObject = BusinessDataServiceHelper.loadSingleFromCache("ccm_dimension", new QFilter[]{dimensionFilter});
        if (dimensionObject == null || dimensionObject.getPkValue() == null || (Long) dimensionObject.getPkValue() <= 0) {
            return results;
        }

        DynamicObject[] archives = queryArchives(dimension, dimensionValues, "KZFW002");
        if (archives != null) {
            List<DynamicObject> normalArchives = getNormalArchives(archives);
            Map<Long, BigDecimal> tmpArchivesData = getTmpArchivesData(archives);
            // Overdue data comes only from normal archives and is keyed first by scheme id, then
            // by dimension value string.
            Map<Long, Map<String, Object[]>> overdueBillsMap = getOverdueBillsMap(normalArchives, (Long) dimensionObject.getPkValue());// 逾期单据（键：信用方案id，值：逾期单据）

            for (DynamicObject archive : normalArchives) {
                QueryDaySumResult result = new QueryDaySumResult();
                Long archiveId = archive.getLong("id");
                DynamicObject scheme = archive.getDynamicObject("scheme");
                Long schemeId = (Long) scheme.getPkValue();
                String dimensionValue = archive.getString("dimensionvalue");

                // 天数类型字段
                BigDecimal quotaDay = archive.getBigDecimal("quota");// 信用天数
                BigDecimal quotaTmpDay = BigDecimal.ZERO;
                if (tmpArchivesData.get(archiveId) != null) {
                    quotaTmpDay = tmpArchivesData.get(archiveId);
                }

                // 距今最久远的逾期天数
                BigDecimal maxOverdueDay = BigDecimal.ZERO;
                Map<String, Object[]> overdueBillsDataMap = overdueBillsMap.get(schemeId);
                if (overdueBillsDataMap != null) {
                    Object[] overdueBillsData = overdueBillsDataMap.get(dimensionValue);
                    if (overdueBillsData != null && overdueBillsData[Code_MAXOVERDUEDAY] != null) {
                        Date overdueBillsDate = (Date) overdueBillsData[Code_MAXOVERDUEDAY];
                        Date now = new Date();
                        // The earliest overdue date found for this scheme and value is compared
                        // with now. A positive difference of 40 gives 40; zero or a negative
                        // difference leaves 0.
                        int billOverdueDays = DateUtil.getDiffDays(overdueBillsDate, now);
                        if (billOverdueDays > 0) {
                            maxOverdueDay = new BigDecimal(billOverdueDays);
                        }
                    }
                }

                // 维度组
                result.setDimension(dimension);
                // 维度成员
                result.setDimensionValue(dimensionValue);
                // 信用方案
                result.setScheme(scheme.getString("name"));
                result.setSchemeId((Long) scheme.getPkValue());
                // 信用天数
                result.setQuotaDay(quotaDay);
                // 临时天数
                result.setQuotaTmpDay(quotaTmpDay);
                // 距今最久远的逾期天数
                result.setMaxOverdueDay(maxOverdueDay);

                results.add(result);
            }
        }

        return results;
    }

    /**
     * 获取某信用方案下某信用组织的逾期金额数据
     * 逾期金额：满足条件的逾期单据金额合计
     *
     * @param dimension       维度组
     * @param dimensionValues 维度成员
     * @return List<QueryOverdueAmtResult>
     */
    public List<QueryOverdueAmtResult> queryOverdueAmt(String dimension, List<String> dimensionValues) {
        List<QueryOverdueAmtResult> results = new ArrayList<>();
        if (StringUtils.isEmpty(dimension) || dimensionValues == null || dimensionValues.isEmpty()) {
            return results;
        }
        QFilter dimensionFilter = new QFilter("number", "=", dimension);
        DynamicObject dimensionObject = BusinessDataServiceHelper.loadSingleFromCache("ccm_dimension", new QFilter[]{dimensionFilter});
        if (dimensionObject == null || dimensionObject.getPkValue() == null || (Long) dimensionObject.getPkValue() <= 0) {
            return results;
        }

        DynamicObject[] archives = queryArchives(dimension, dimensionValues, "KZFW006");
        if (archives != null) {
            List<DynamicObject> normalArchives = getNormalArchives(archives);
            Map<Long, BigDecimal> tmpArchivesData = getTmpArchivesData(archives);
            Map<Long, Map<String, Object[]>> overdueBillsMap = getOverdueBillsMap(normalArchives, (Long) dimensionObject.getPkValue());// 逾期单据

            for (DynamicObject archive : normalArchives) {
                QueryOverdueAmtResult result = new QueryOverdueAmtResult();
                Long archiveId = archive.getLong("id");
                DynamicObject scheme = archive.getDynamicObject("scheme");// 信用方案
                DynamicObject currency = scheme.getDynamicObject("currency");// 信用币种
                Long schemeId = (Long) scheme.getPkValue();// 信用方案id
                String dimensionValue = archive.getString("dimensionvalue");// 维度成员

                // 信用额度金额/临时额度金额
                BigDecimal quotaOverdueAmt = archive.getBigDecimal("quota");// 信用额度
                BigDecimal tmpOverdueAmt = BigDecimal.ZERO;// 临时额度
                if (tmpArchivesData.get(archiveId) != null) {
                    tmpOverdueAmt = tmpArchivesData.get(archiveId);
                }

                // 实际逾期金额
                BigDecimal actualOverdueAmt = BigDecimal.ZERO;
                Map<String, Object[]> overdueBillsDataMap = overdueBillsMap.get(schemeId);
                if (overdueBillsDataMap != null) {
                    Object[] overdueBillsData = overdueBillsDataMap.get(dimensionValue);
                    if (overdueBillsData != null && overdueBillsData[Code_SUMOVERDUEAMT] != null) {
                        actualOverdueAmt = (BigDecimal) overdueBillsData[Code_SUMOVERDUEAMT];
                    }
                }

                // 维度组
                result.setDimension(dimension);
                // 维度成员
                result.setDimensionValue(dimensionValue);
                // 信用方案
                result.setScheme(scheme.getString("name"));
                result.setSchemeId((Long) scheme.getPkValue());
                // 信用币种
                result.setCurrency(currency.getString("name"));
                result.setCurrencyId((Long) currency.getPkValue());
                // 信用额度金额
                result.setQuotaOverdueAmt(quotaOverdueAmt);
                // 临时额度金额
                result.setTmpOverdueAmt(tmpOverdueAmt);
                // 实际逾期金额
                result.setActualOverdueAmt(actualOverdueAmt);

                results.add(result);
            }
        }

        return results;
    }

    /**
     * 获取逾期单据数据（键：信用方案id，值：维度成员对应的最早单据日期与逾期金额合计）
     *
     * @param normalArchives    有效的档案
     * @param dimensionId       维度组id
     */
    private Map<Long, Map<String, Object[]>> getOverdueBillsMap(List<DynamicObject> normalArchives, Long dimensionId) {
        // One filter list of dimension values, built from all archives across schemes, is used for
        // every scheme's bill query. Each scheme is queried once, using only its first bill
        // strategy. SchemeReader is still called for every archive, including archives whose
        // scheme was already processed.
        Map<Long, Map<String, Object[]>> overdueBillsMap = new HashMap<>(16);
        Dimension dimension = new DimensionReader().getDimension(dimensionId);
        DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(dimension.getId());
        List<DimensionValue> dimensionValues = new LinkedList<>();
        for (DynamicObject archive : normalArchives) {
            DimensionValue dimensionValue = new DimensionValue(dimension);
            dimensionValue.setValue(archive.getString("dimensionvalue"));
            dimensionValues.add(dimensionValue);
        }
        // 按信用方案查询逾期单据
        for (DynamicObject archive : normalArchives) {
            DynamicObject schemeObject = archive.getDynamicObject("scheme");  // 信用方案
            Long schemeId = (Long) schemeObject.getPkValue(); // 信用方案id
            CreditScheme scheme = new SchemeReader().getScheme(schemeId);
            Map<String, Object[]> overdueBillsDataMap = new HashMap<>();
            if (overdueBillsMap.get(schemeId) == null) {  // 该信用方案尚未查询过逾期单据
                if (scheme.getBillStrategies() != null && !scheme.getBillStrategies().isEmpty()) { // 使用第一个单据策略
                    BillStrategy billStrategy = scheme.getBillStrategies().get(0);
                    String calculateDate = billStrategy.getCalculateDate();
                    String calculateAmt = billStrategy.getCalculateAmt();
                    String assingEntityKey = billStrategy.getAssingEntityKey();
                    EntityConfig entityConfig = facade.getConfig(assingEntityKey);
                    // distinct() drops duplicate rows, for example from joins, before they are
                    // summed.
                    DataSet billDataSet = queryOverdueBills(scheme, dimension, dimensionValues, billStrategy).distinct(); // 去重后的逾期单据

                    // 每张逾期单据按维度成员汇总
                    for (Row billDataRow : billDataSet) {
                        // Rebuilds each row's dimension value role by role. The column path is the
                        // entry key, a dot, then the field full name. When the role's base data
                        // has a masterid but the bill field is not a BigIntProp, the row is read
                        // at full name plus ".masterid"; for example, entry e and field f give
                        // "e.f.masterid".
                        List<Role> roles = scheme.getDimension().getRoles();
                        DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
                        for (Role role : roles) {
                            Field field = entityConfig.getField(role.getElement());
                            String entryKey = field.getEntryKey();
                            String fullName = field.getFullName();

                            // 维度角色基础资料含有masterid时，使用masterid取值
                            String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(role.getRoleType());
                            MainEntityType roleBDEntityType = MetadataServiceHelper.getDataEntityType(baseDataKey);
                            if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
                                MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);
                                if (!(assEntityType.getProperty(fullName) instanceof BigIntProp)) {
                                    fullName = fullName + ".masterid";
                                }
                            }
                            StringBuilder fullNameStrBuf = new StringBuilder();
                            if (!StringUtils.isBlank(entryKey)) {
                                fullNameStrBuf.append(entryKey).append('.');
                            }
                            fullNameStrBuf.append(fullName);
                            Object roleValue = billDataRow.get(fullNameStrBuf.toString());
                            if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
                                MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);
                                // When the bill field is a BigIntProp, the row holds a plain id,
                                // so the masterid is looked up by id. If no base data row is
                                // found, the raw id is kept.
                                if (assEntityType.getProperty(fullName) instanceof BigIntProp) {
                                    //根据id找到对应的masterid
                                    QFilter q = new QFilter("id", "=", roleValue);
                                    DynamicObject masterIdRow = QueryServiceHelper.queryOne(baseDataKey, "masterid", new QFilter[]{q});
                                    if (masterIdRow != null) {
                                        roleValue = masterIdRow.getLong("masterid");
                                    }
                                }
                            }
                            String roleType = role.getRoleType();
                            // For the CUSUNICODE role, the customer value is replaced by the id of
                            // the first ccm_cusunicode whose entry lists that customer. If none
                            // exists, the customer value is kept.
                            if ("CUSUNICODE".equals(roleType)) {
                                DynamicObjectCollection cusunicodes = QueryServiceHelper.query("ccm_cusunicode", "id,entry.e_customer", new QFilter[]{new QFilter("entry.e_customer", "=", roleValue)});
                                if (cusunicodes != null && !cusunicodes.isEmpty()) {
                                    roleValue = cusunicodes.get(0).getLong("id");
                                }
                            }
                            dimensionValue.putValue(role, roleValue);
                        }
                        String dimensionString = dimensionValue.getValue();
                        Date billCalculateDate = new Date();
                        BigDecimal billCalculateAmt = BigDecimal.ZERO;
                        // With a calculate amount configured, the amount is converted into the
                        // scheme currency and the date stays at now, so such rows add no overdue
                        // days. Without one, the amount stays 0 and only the calculate date is
                        // read.
                        if (!StringUtils.isEmpty(calculateAmt)) {  // 取计算金额并按方案币种换算
                            billCalculateAmt = billDataRow.getBigDecimal(calculateAmt);
                            Long billcurrency = billDataRow.getLong("billcurrency");
                            Long schemeCurrency = scheme.getCurrency();
                            Long schemeExratetable = scheme.getExchangeRateTable();
                            if (schemeCurrency.longValue() != billcurrency.longValue()) {
                                BigDecimal rate = getRate(billcurrency, schemeCurrency, schemeExratetable, new Date());
                                // The rate is looked up for today in the scheme's rate table.
                                // Example: 500 at rate 7 becomes 3500. A null rate counts the bill
                                // as 0 rather than leaving it unconverted.
                                if (rate == null) {
                                    billCalculateAmt = BigDecimal.ZERO;
                                } else {
                                    billCalculateAmt = billCalculateAmt.multiply(rate);
                                }
                            }
                        } else {
                            billCalculateDate = billDataRow.getDate(calculateDate);  // 取计算日期
                        }
                        Object[] overdueBillsData;
                        // Rows with the same dimension string are merged by keeping the earlier
                        // date and adding the amounts. Example: 100 dated the 5th and 50 dated the
                        // 1st give [1st, 150].
                        if (overdueBillsDataMap.get(dimensionString) != null) {
                            overdueBillsData = overdueBillsDataMap.get(dimensionString);
                            Date maxOverdueBillsData = (Date) overdueBillsData[Code_MAXOVERDUEDAY];
                            if (maxOverdueBillsData.after(billCalculateDate)) {
                                maxOverdueBillsData = billCalculateDate;
                            }
                            BigDecimal billCalculateAmtSum = (BigDecimal) overdueBillsData[Code_SUMOVERDUEAMT];
                            billCalculateAmtSum = billCalculateAmtSum.add(billCalculateAmt);
                            overdueBillsData[Code_MAXOVERDUEDAY] = maxOverdueBillsData;
                            overdueBillsData[Code_SUMOVERDUEAMT] = billCalculateAmtSum;
                        } else {
                            overdueBillsData = new Object[]{billCalculateDate, billCalculateAmt};
                        }

                        overdueBillsDataMap.put(dimensionString, overdueBillsData);
                    }
                    billDataSet.close();
                    overdueBillsMap.put(schemeId, overdueBillsDataMap);
                }
            }
        }
        return overdueBillsMap;
    }

    /**
     * 从数据库中查询出逾期单据信息
     */
    private DataSet queryOverdueBills(CreditScheme scheme, Dimension dimension, List<DimensionValue> dimensionValues,
                                      BillStrategy billStrategy) {
        // Only "id" is passed as an explicit selector. The role, amount, date and billcurrency
        // columns read from the rows must come from AnalyseSumOverdueBillQueryHelper itself.
        List<String> selectors = new LinkedList<String>();
        selectors.add("id");
        AnalyseSumOverdueBillQueryHelper querier = new AnalyseSumOverdueBillQueryHelper();
        return querier.queryOverdueDayBills(scheme, dimension, dimensionValues, billStrategy, selectors);
    }

    private BigDecimal getRate(long srcCurrency, long targetCurrency, long rateTable, Date date) {
        // Identical currencies, a zero currency or rate-table id, or a null date all give 1.
        // Otherwise the platform rate is returned, which the caller treats as zero amount when
        // null.
        if (srcCurrency == targetCurrency || srcCurrency == 0 || targetCurrency == 0 || rateTable == 0
                || date == null) {
            return BigDecimal.ONE;
        }
        return BaseDataServiceHelper.getExchangeRate(rateTable, srcCurrency, targetCurrency, date);
    }

    /**
     * 在ccm_archive中查询指定维度指定维度成员的档案列表
     */
    private DynamicObject[] queryArchives(String dimension, List<String> dimensionValues, String checkType) {
        QFilter dimensionFilter = new QFilter("dimension.number", "=", dimension);
        QFilter dimensionValueFilter = new QFilter("dimensionvalue", "in", dimensionValues);
        Date today = new Date();
        // An archive is current when it begins by the end of today and ends no earlier than the
        // start of today, so both boundary days count as valid.
        QFilter beginDateFilter = new QFilter("begindate", "<=", DateUtil.getEndOfDay(today));
        QFilter endDateFilter = new QFilter("enddate", ">=", DateUtil.getStartOfDay(today));
        QFilter schemeFilter = new QFilter("scheme.checktype.number", "=", checkType);

        return BusinessDataServiceHelper.load("ccm_archive", "id,scheme,dimension,dimensionvalue,quota,reducesum,increasesum,archivetype,relatedid", new QFilter[]{dimensionFilter, dimensionValueFilter, beginDateFilter, endDateFilter, schemeFilter});
    }

    /**
     * 获取normal类型的档案列表
     */
    private List<DynamicObject> getNormalArchives(DynamicObject[] archives) {
        List<DynamicObject> normalArchives = new ArrayList<>();
        if (archives != null) {
            for (DynamicObject archive : archives) {
                String archiveType = archive.getString("archivetype");
                // Only rows whose archivetype is "normal" produce report rows; temp rows are used
                // only by getTmpArchivesData.
                if ("normal".equals(archiveType)) {  // 排除临时额度，保留normal类型数据
                    normalArchives.add(archive);
                }
            }
        }
        return normalArchives;
    }

    /**
     * 获取临时额度档案集合（键：关联档案id，值：临时额度合计）
     */
    private Map<Long, BigDecimal> getTmpArchivesData(DynamicObject[] archives) {
        Map<Long, BigDecimal> tmpArchivesData = new HashMap<>(16);
        if (archives != null) {
            for (DynamicObject archive : archives) {
                String archiveType = archive.getString("archivetype");
                // Temp quotas are summed per relatedid: two temp archives related to 5 with quotas
                // 100 and 50 give {5: 150}.
                if ("temp".equals(archiveType)) {  // 获取临时档案
                    Long relatedId = archive.getLong("relatedid");  // 获取临时额度关联id
                    BigDecimal quota = archive.getBigDecimal("quota");
                    if (tmpArchivesData.get(relatedId) != null) {
                        tmpArchivesData.put(relatedId, tmpArchivesData.get(relatedId).add(quota));
                    } else {
                        tmpArchivesData.put(relatedId, quota);
                    }
                }
            }
        }
        return tmpArchivesData;
    }

    /**
     * 获取信用实体配置中的取数字段
     */
    private Set<String> getEntityConfigColumns(String entityKey) {
        Set<String> selectors = new HashSet<>();
        // The config is loaded from the cache with the bill entity key as its key. A missing
        // config gives an empty set, which empties the intersection in check, so no column is
        // re-signed.
        DynamicObject entityConfig = BusinessDataServiceHelper.loadSingleFromCache(entityKey, "ccm_entityconfig");
        if (entityConfig == null) {
            return selectors;
        }
        DynamicObjectCollection selectorEntry = entityConfig.getDynamicObjectCollection("selectors");
        for (DynamicObject selectorRow : selectorEntry) {
            selectors.add(selectorRow.getString("field"));
        }
        // billno is added to the set. In check it survives retainAll only if the im field setting
        // also flags it as inverse.
        selectors.add("billno");
        return selectors;
    }

    /**
     * 获取库存单据字段设置中需要取反的字段
     */
    private Set<String> getImNeedInverseColumns(String billEntity) {
        Map<String, Map<String, Object>> settingMap = getColumnsSetting(billEntity, "id,bill,entry.field,entry.isinverse");
        Set<String> needInverseColumnSet = new HashSet<>();
        Map<String, Object> setting;
        for (Map.Entry<String, Map<String, Object>> fieldSetting : settingMap.entrySet()) {
            setting = fieldSetting.getValue();
            Boolean isinverse = (Boolean)setting.get("isinverse");
            // A field is re-signed only when its setting entry has isinverse equal to true; null
            // counts as false.
            if (isinverse != null && isinverse) {
                needInverseColumnSet.add(fieldSetting.getKey());
            }
        }
        return needInverseColumnSet;
    }

    /**
     * 读取启用的单据字段设置（键：字段，值：分录属性）
     */
    private Map<String, Map<String, Object>> getColumnsSetting(String billEntity, String selectFields) {
        // Only the enabled im_billfieldsetting of this bill is read. Entry property names are the
        // parts of selectFields after the first dot, so "entry.field,entry.isinverse" yields field
        // and isinverse, while id and bill are ignored.
        Map<String, Map<String, Object>> result = new HashMap<>(256);
        QFilter f = new QFilter("bill", "=", billEntity);
        f = f.and("enable", "=", "1");
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("im_billfieldsetting", selectFields, f.toArray());
        if (setting != null) {
            int i;
            String[] fields = selectFields.split(",");
            Set<String> entryFields = new HashSet<>();
            for (i = 0; i < fields.length; i++) {
                String field = fields[i];
                if (field.indexOf('.') > 0) {
                    entryFields.add(field.substring(field.indexOf('.') + 1));
                }
            }

            DynamicObjectCollection entrys = setting.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Map<String, Object> fieldProps = new HashMap<>(entryFields.size());
                String fieldKey = entry.getString("field");
                for (String entryField : entryFields) {
                    fieldProps.put(entryField, entry.get(entryField));
                }
                // The result is keyed by each entry's field value, so if two entries name the same
                // field, the later entry replaces the earlier one.
                result.put(fieldKey, fieldProps);
            }
        }
        return result;
    }

}
