/*
 * Builds credit snapshot records for one credit scheme from business bills, then saves them.
 * createSnapshotGroupInfoList makes one group per bill. For each group it decides whether the
 * scheme reads the bill header or its entry rows, and picks the first expression whose filter
 * matches. It then fills a snapshot with org, dimension value and quota, converting amount quotas
 * at a rate fixed when the snapshot is made, and merges snapshots that share a key.
 * saveSnapshotInfoList flattens the groups and saves the snapshots that carry an archive id. The
 * scheme, the CreditContext captured at construction and the reverse flag are shared by every call
 * on an instance.
 */
package kd.scmc.ccm.business.service.snapshot;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.ccm.business.formulavalue.DimensionValueGetter;
import kd.scmc.ccm.business.formulavalue.ValueGetter;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.pojo.CompositeKey;
import kd.scmc.ccm.business.pojo.CreditElement;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.QuotaType;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.pojo.exprfilter.CreditFormula;
import kd.scmc.ccm.business.pojo.exprfilter.Expression;
import kd.scmc.ccm.business.pojo.snapshot.CreditSnapshotsGroupInfo;
import kd.scmc.ccm.business.pojo.snapshot.CreditSnapshotsInfo;
import kd.scmc.ccm.business.service.journal.builder.CacheableExchangeRateLoader;
import kd.scmc.ccm.common.enums.Direction;
import kd.scmc.ccm.common.util.CreditContext;

public class CreditSnapshotCreateServiceImpl implements ICreditSnapshotCreateService {

    private static final Log                logger    = LogFactory.getLog(CreditSnapshotCreateServiceImpl.class);
    /**
     * Built once from the platform's date-time format string; it is used only to stamp the start
     * and end log lines.
     */
    private static final DateTimeFormatter  formatter = DateTimeFormatter.ofPattern(TimeServiceHelper.getDateTimeFormatString());

    private CreditScheme                    scheme;
    private DimensionValueGetter            dimensionValueGetter;
    private CreditContext                   creditContext;
    /**
     * When true, every snapshot's direction is forced to INCREASE, whatever direction the matched
     * expression carries.
     */
    private boolean                         isReverse;

    public CreditSnapshotCreateServiceImpl(CreditScheme scheme, boolean isReverse) {
        this.scheme = scheme;
        // The context is read once here, so the entity key, credit action and operate key used by
        // later calls are the ones current at construction.
        creditContext = CreditContext.get();
        dimensionValueGetter = new DimensionValueGetter(scheme, creditContext);
        this.isReverse = isReverse;
    }

    @Override
    public List<CreditSnapshotsGroupInfo> createSnapshotGroupInfoList(List<DynamicObject> billList) {
        logger.info("信控即时快照计算开始时间：{}", formatter.format(LocalDateTime.now()));
        try (TraceSpan tracer = Tracer.create("CreditSnapshotCreateServiceImpl", "createSnapshotGroupInfoList")) {
            // 计算分类
            List<CreditSnapshotsGroupInfo> creditSnapshotsGroupInfoList = new ArrayList<>(16);
            for (DynamicObject bill : billList) {
                CreditSnapshotsGroupInfo creditSnapshotsGroup = createCreditSnapshotsGroupInfo(bill);
                // groupBy replaces the group's list with merged snapshots, so each returned group
                // holds at most one snapshot per merge key.
                groupBy(creditSnapshotsGroup);
                creditSnapshotsGroupInfoList.add(creditSnapshotsGroup);
            }
            logger.info("信控即时快照计算结束时间：{}", formatter.format(LocalDateTime.now()));
            return creditSnapshotsGroupInfoList;
        }
    }

    @Override
    public void saveSnapshotInfoList(List<CreditSnapshotsGroupInfo> creditSnapshotsGroupInfoList) {
        logger.info("信控即时快照落库开始时间：{}", formatter.format(LocalDateTime.now()));
        try (TraceSpan tracer = Tracer.create("CreditSnapshotCreateServiceImpl", "saveSnapshotInfoList")) {
            List<DynamicObject> snapshotsObjList = new ArrayList<>(creditSnapshotsGroupInfoList.size());
            for (CreditSnapshotsGroupInfo snapshotsGroupInfo : creditSnapshotsGroupInfoList) {
                List<CreditSnapshotsInfo> creditSnapshotsInfoList = snapshotsGroupInfo.getCreditSnapshotsInfoList();
                for (CreditSnapshotsInfo snapshotsInfo : creditSnapshotsInfoList) {
                    Long archiveid = snapshotsInfo.getArchiveid();
                    // Snapshots with a null or zero archive id are skipped and never saved; this
                    // class never sets that id itself.
                    if (archiveid == null || archiveid == 0L) {
                        continue;
                    }
                    DynamicObject dynObj = snapshotsInfo.convertInfoToDynObj();
                    snapshotsObjList.add(dynObj);
                }
            }
            // With nothing to save, the method returns here, skipping both the save call and the
            // end-time log line.
            if (snapshotsObjList.size() <= 0) {
                return;
            }
            // All kept snapshots from every group are written in a single batch save.
            SaveServiceHelper.save(snapshotsObjList.toArray(new DynamicObject[] {}));
        }
        logger.info("信控即时快照落库结束时间：{}", formatter.format(LocalDateTime.now()));
    }

    /**
     * 创建单个单据的快照
     * 
     * @param bill
     * @return
     */
    public CreditSnapshotsGroupInfo createCreditSnapshotsGroupInfo(DynamicObject bill) {
        // 单据组：包含多个单据部分的快照
        CreditSnapshotsGroupInfo snapshotsGroupInfo = CreditSnapshotsGroupInfo.doCreate(bill.getString("billno"), bill.getLong("id"),
                creditContext.getEntityKey());
        snapshotsGroupInfo.setScheme(scheme);
        List<CreditSnapshotsInfo> snapshotsInfoList = new ArrayList<>(16);
        EntityConfig config = scheme.getEntityConfig(creditContext);
        String entryKey = getEntryKey(config);
        // A null entry key means no org, currency, dimension, condition or formula field lies in
        // an entry, so the bill yields at most one snapshot, with row sequence 0.
        if (entryKey == null) {
            // 表头类
            Expression expression = matchExpressionByBill(bill);
            if (expression != null) {
                CreditSnapshotsInfo snapshotsInfo = createSnapshotsInfo(bill, null, 0, expression);
                if (snapshotsInfo != null) {
                    snapshotsInfoList.add(snapshotsInfo);
                }
            }
        } else {
            // 分录类
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection(entryKey);
            // The sequence is 1-based and advances for every row, matched or not; if only rows 1
            // and 3 match, their snapshots get sequences 1 and 3.
            int rowIndex = 1;
            for (DynamicObject row : entryList) {
                Expression expression = matchExpressionByRow(row);
                if (expression != null) {
                    CreditSnapshotsInfo snapshotsInfo = createSnapshotsInfo(bill, row, rowIndex, expression);
                    if (snapshotsInfo != null) {
                        snapshotsInfoList.add(snapshotsInfo);
                    }
                }
                rowIndex += 1;
            }
        }
        snapshotsGroupInfo.setCreditSnapshotsInfoList(snapshotsInfoList);
        return snapshotsGroupInfo;
    }

    /**
     * 创建单个快照
     * 
     * @param bill
     * @param row
     * @param rowSeq
     * @param expression
     * @return
     */
    private CreditSnapshotsInfo createSnapshotsInfo(DynamicObject bill, DynamicObject row, int rowSeq, Expression expression) {
        // The direction comes from the matched expression; the reverse flag may override it below.
        CreditSnapshotsInfo info = CreditSnapshotsInfo.doCreate(bill.getLong("id"), creditContext.getEntityKey(), bill.getString("billno"), bill.getLong("id"),
                creditContext.getCreditAction(), expression.getDirection().name(), creditContext.getOperateKey(), bill.getDataEntityType().getName());
        if (isReverse) {
            info.setDirection(Direction.INCREASE.name());
        }
        info.setScheme(scheme.getId());
        info.setUpdatetime(TimeServiceHelper.getTimeStamp());
        if (row != null) {
            info.setEntrykey(row.getDataEntityType().getName());
            info.setEntryid(row.getLong("id"));
            info.setEntryseq((long)rowSeq);
        }

        // 组织
        EntityConfig entityConfig = scheme.getEntityConfig(creditContext);
        Field orgField = entityConfig.getOrgField();
        // getValue reads from the row when the org field lies in an entry, otherwise from the
        // bill; the result may be a base-data object, whose id is taken, or a raw Long.
        Object orgObj = getValue(bill, row, orgField, getValueGetter(scheme, CreditElement.ELEMENT_ORG));
        if (orgObj instanceof DynamicObject) {
            info.setOrg(((DynamicObject)orgObj).getLong("id"));
        } else if (orgObj != null) {
            info.setOrg((Long)orgObj);
        }
        // 额度类型
        QuotaType quotaType = scheme.getQuotaType();
        String quotaTypeStr = quotaType.getQuotaType();
        info.setQuotatype(quotaTypeStr);
        ValueGetter quotaValueGetter = expression.getValueGetter();
        BigDecimal originalQuota = BigDecimal.ZERO;
        if (row != null) {
            // The quota is read at the same level as the match: from the row for entry bills, from
            // the bill for header bills.
            originalQuota = (BigDecimal)quotaValueGetter.get(row);
        } else {
            originalQuota = (BigDecimal)quotaValueGetter.get(bill);
        }
        info.setOriginalamount(originalQuota);

        // 维度值
        DimensionValue dimensionValue = null;
        if (row != null) {
            dimensionValue = (DimensionValue)dimensionValueGetter.get(row);
        } else {
            dimensionValue = (DimensionValue)dimensionValueGetter.get(bill);
        }
        info.setDimensionvalue(dimensionValue);

        // For amount and privilegeamt quotas, a zero original quota returns null, so that row or
        // bill produces no snapshot at all.
        if ("amount".equals(quotaTypeStr) || "privilegeamt".equals(quotaTypeStr)) {
            if (originalQuota.compareTo(BigDecimal.ZERO) == 0) {
                return null;
            }
            // 原单币种：业务单据取值（实取币种）
            Field currencyField = entityConfig.getCurrencyField();
            ValueGetter currencyValueGetter = getValueGetter(scheme, CreditElement.ELEMENT_CURRENCY);
            // The original currency is read from the bill or row like the org, and may likewise be
            // a base-data object or a raw Long id.
            Object currencyObj = getValue(bill, row, currencyField, currencyValueGetter);
            long currency = 0l;
            if (currencyObj instanceof DynamicObject) {
                currency = ((DynamicObject)currencyObj).getLong("id");
            } else {
                currency = (Long)currencyObj;
            }
            info.setOriginalunit(currency);

            // 信控方案中的币种
            long exchangeCurrency = scheme.getCurrency();
            info.setUnit(exchangeCurrency);

            // 实时获取汇率 做固化
            BigDecimal exchangeRate = getRate(currency, exchangeCurrency, scheme.getExchangeRateTable(), TimeServiceHelper.now());
            info.setConversionrate(exchangeRate);

            // Worked example: an original quota of 100 at a rate of 7.1 gives an amount of 710.0
            // in the scheme's currency.
            BigDecimal quota = originalQuota.multiply(exchangeRate);
            info.setAmount(quota);
        } else if ("qty".equals(quotaTypeStr)) {
            // For quantity quotas, the unit is the base unit of the first dimension role mapped to
            // bd_material, and the amount is the original quantity unconverted.
            Dimension dimension = scheme.getDimension();
            List<Role> roles = dimension.getRoles();
            Map<Role, Object> valueMap = dimensionValue.getValueMap();
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getId());
            List<String> fieldTypeKeys = mapper.getFieldTypeKeys();
            // 取出物料单位
            for (int i = 0; i < roles.size(); i++) {
                // Roles and field type keys are read by the same index i, so the mapper's key
                // order must follow the dimension's role order.
                if ("bd_material".equals(mapper.getBaseDataKey(fieldTypeKeys.get(i)))) {
                    Object materialId = valueMap.get(roles.get(i));
                    // queryOne is given an id taken from the dimension value; if no material has
                    // that id, the unit stays unset.
                    DynamicObject material = QueryServiceHelper.queryOne("bd_material", "baseunit", new QFilter[] {new QFilter("id", "=", materialId)});
                    if (material != null) {
                        info.setUnit(material.getLong("baseunit"));
                    }
                    break;
                }
            }
            info.setAmount(originalQuota);
        } else {
            // Any other quota type keeps the original value as the amount and sets no unit.
            info.setAmount(originalQuota);
        }

        return info;
    }

    /**
     * 信控金额合并
     * 
     * @param snapshotsGroupInfo
     */
    private void groupBy(CreditSnapshotsGroupInfo snapshotsGroupInfo) {
        List<CreditSnapshotsInfo> snapshotsInfoList = snapshotsGroupInfo.getCreditSnapshotsInfoList();
        // Snapshots equal in org, dimension value, original currency, quota type and conversion
        // rate are summed. For example, two rows of 100 and 50 with the same key become one
        // snapshot of 150. The first snapshot met is kept and grows, so its entry id and sequence
        // survive.
        Map<CompositeKey, CreditSnapshotsInfo> snapshotsMap = new HashMap<>();
        for (CreditSnapshotsInfo info : snapshotsInfoList) {
            CompositeKey compositeKey = new CompositeKey();
            compositeKey.addKey(info.getOrg());
            compositeKey.addKey(info.getDimensionvalue());
            compositeKey.addKey(info.getOriginalunit());
            compositeKey.addKey(info.getQuotatype());
            compositeKey.addKey(info.getConversionrate());
            CreditSnapshotsInfo existingInfo = snapshotsMap.get(compositeKey);
            if (existingInfo != null) {
                existingInfo.setOriginalamount(existingInfo.getOriginalamount().add(info.getOriginalamount()));
                existingInfo.setAmount(existingInfo.getAmount().add(info.getAmount()));
            } else {
                snapshotsMap.put(compositeKey, info);
            }
        }
        // The new list follows HashMap iteration order, not the order of the rows.
        snapshotsGroupInfo.setCreditSnapshotsInfoList(snapshotsMap.values().stream().collect(Collectors.toList()));
    }

    /**
     * 获取信控要素相关的字段的分录关联
     * 
     * @param entityConfig
     * @return
     */
    private String getEntryKey(EntityConfig entityConfig) {
        // 组织
        Field orgField = entityConfig.getOrgField();
        // The search order is org, currency, dimension roles, then each expression's condition
        // fields and formula fields. The first entry key found wins, so if fields sit in different
        // entries, only the first one found is used.
        if (orgField.getEntryKey() != null) {
            return orgField.getEntryKey();
        }
        // 币种
        Field currencyField = entityConfig.getCurrencyField();
        if (currencyField.getEntryKey() != null) {
            return currencyField.getEntryKey();
        }
        // 信控维度字段
        Map<String, Field> creditRolesKeyMap = entityConfig.getCreditRolesKeyMap();
        for (Role role : scheme.getDimension().getRoles()) {
            // Each dimension role is looked up by role type in the entity's credit-role field map.
            Field field = creditRolesKeyMap.get(role.getRoleType());
            if (field.getEntryKey() != null) {
                return field.getEntryKey();
            }
        }
        // 信控公式、信控控制条件
        List<Expression> expressions = scheme.getExpressions(creditContext);
        for (Expression exp : expressions) {
            // 控制条件
            List<Field> refFields = exp.getCondition().getFields();
            for (Field field : refFields) {
                if (field.getEntryKey() != null) {
                    return field.getEntryKey();
                }
            }
            // 信控公式
            CreditFormula formula = exp.getFormula();
            // A formula is optional; the condition fields of that expression have already been
            // checked above.
            if (formula == null) {
                continue;
            }
            refFields = formula.getFields();
            for (Field field : refFields) {
                if (field.getEntryKey() != null) {
                    return field.getEntryKey();
                }
            }
        }
        return null;
    }

    private Object getValue(DynamicObject bill, DynamicObject row, Field field, ValueGetter fieldValueGetter) {
        // The field's own location decides the source: an entry field reads the row, a header
        // field reads the bill.
        if (field.getEntryKey() != null) {
            return fieldValueGetter.get(row);
        } else {
            return fieldValueGetter.get(bill);
        }
    }

    private ValueGetter getValueGetter(CreditScheme creditScheme, CreditElement element) {
        return creditScheme.getValueGetter(creditContext, element);
    }

    // ***************************************** 控制条件 *************************************** //
    /**
     * 检查表头是否满足控制条件的公式
     * 
     * @param bill
     * @return
     */
    private Expression matchExpressionByBill(DynamicObject bill) {
        // Expressions are tried in the scheme's order and the first whose filter matches the bill
        // is used, so list order decides which formula and direction apply.
        List<Expression> expressions = scheme.getExpressions(creditContext);
        for (Expression exp : expressions) {
            if (exp.getFilter().isBillMatch(bill)) {
                return exp;
            }
        }
        return null;
    }

    /**
     * 检查行是否满足控制条件的公式
     * 
     * @param row
     * @return
     */
    private Expression matchExpressionByRow(DynamicObject row) {
        List<Expression> expressions = scheme.getExpressions(creditContext);
        for (Expression exp : expressions) {
            // Rows are tested with the filter's row check only; a row matching no expression
            // produces no snapshot.
            if (exp.getFilter().isRowMatch(row)) {
                return exp;
            }
        }
        return null;
    }

    /**
     * 获取指定日期的汇率
     *
     * @param srcCurrencyId
     *            原币币种ID
     * @param targetCurrencyId
     *            目标币种ID
     * @param exchangeRateTableId
     *            汇率表ID
     * @param rateDate
     *            汇率日期
     */
    private BigDecimal getRate(long srcCurrencyId, long targetCurrencyId, long exchangeRateTableId, Date rateDate) {
        // 先从当前缓存中找
        BigDecimal rate = new CacheableExchangeRateLoader().getRate(srcCurrencyId, targetCurrencyId, exchangeRateTableId, rateDate);
        // A rate found by the caching loader is returned directly; otherwise the method always
        // throws, naming the currencies and rate table.
        if (rate != null) {
            return rate;
        }
        DynamicObject srcCurrency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrencyId, "bd_currency");
        DynamicObject targetCurrency = BusinessDataServiceHelper.loadSingleFromCache(targetCurrencyId, "bd_currency");
        DynamicObject exchangeRateTable = BusinessDataServiceHelper.loadSingleFromCache(exchangeRateTableId, "bd_exratetable");
        // Records that cannot be loaded appear as blank names in the error message instead of
        // stopping the message from being built.
        String srcCurrencyName = srcCurrency == null ? "" : srcCurrency.getString("name");
        String targetCurrencyName = targetCurrency == null ? "" : targetCurrency.getString("name");
        String rateTableName = exchangeRateTable == null ? "" : exchangeRateTable.getString("name");

        String message = String.format(ResManager.loadKDString("信用管理：信用额度折算失败，汇率表没有维护对应的汇率。原币：%1$s，目标币：%2$s，汇率表：%3$s",
                "CreditSnapshotCreateServiceImpl_0", "scmc-ccm", new Object[] {}), srcCurrencyName, targetCurrencyName, rateTableName);

        throw new KDBizException(message);
    }

    /**
     * Nothing is held open, so close has no work; it exists to satisfy AutoCloseable.
     */
    @Override
    public void close() throws Exception {}

}
