/*
 * Computes, for each combination of credit role values in a scheme, either the summed overdue
 * amount or the day count from the oldest due date, based on bills of the strategy's assigned
 * entity. calculate takes the bill strategy for the entity key held in CreditContext and gets the
 * filter, select list and grouping fields from OverdueBillQueryConditionMapper. It queries a
 * DataSet, groups it by the role fields and sums amounts (converted to the scheme currency when
 * not single-currency) or takes the minimum due date. Each grouped row becomes a DimensionValue
 * key; in days mode the bill number behind that date is also cached through OverDueDayHelper.
 */
package kd.scmc.ccm.business.service.archive.overdue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.OverDueDayHelper;
import kd.scmc.ccm.business.helper.OverdueBillQueryConditionMapper;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditElement;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.service.entityconfig.ICreditEntityConService;
import kd.scmc.ccm.common.util.CreditContext;
import kd.scmc.ccm.common.util.DateUtil;

public class RuleBasedOverdueCalculator implements IOverdueCalculator {

    private static final Log logger = LogFactory.getLog(RuleBasedOverdueCalculator.class);

    /**
     * Set by the constructor, read by calculate and set to null by close, so calculate after close
     * fails with a NullPointerException at readConfig.
     */
    private ICreditEntityConService iCreditEntityConService;

    public RuleBasedOverdueCalculator() {
	super();
	this.iCreditEntityConService = CreditServiceFactory.doCreateCreditEntityConService();
    }

    @Override
    public Map<DimensionValue, BigDecimal> calculate(CreditScheme creditSchemeInfo,
	    Set<DimensionValue> dimensionValues) {
	// The start time feeds the elapsed-time figures logged after each of the five steps below.
	long queryOverdueBeginTime = System.currentTimeMillis();
	logger.info("计算逾期数据 1.开始：" + new Date(queryOverdueBeginTime));

	CreditContext creditContext = CreditContext.get();
	BillStrategy billStrategy = creditSchemeInfo.getBillStrategy(creditContext.getEntityKey());

	boolean isSingleCurrencyControl = creditSchemeInfo.isSingleCurrencyControl();

	// Both stay empty for any quota type other than overdueamt or days, so the check below returns
	// an empty map for such schemes.
	String calculateDateField = "";
	String calculateAmtField = "";

	String quotaType = creditSchemeInfo.getQuotaType().getQuotaType();
	if ("overdueamt".equals(quotaType)) {
	    calculateAmtField = billStrategy.getCalculateAmt();
	    calculateDateField = billStrategy.getCalculateDate();
	} else if ("days".equals(quotaType)) {
	    calculateDateField = billStrategy.getCalculateDate();
	}

	// Also reached when the strategy has no calculate date field, even for overdueamt.
	if (ObjectUtils.isEmpty(calculateDateField)) {
	    return new HashMap<>(0);
	}

	String assingEntityKey = billStrategy.getAssingEntityKey();

	// 读取实体配置
	EntityConfig entityConfig = this.iCreditEntityConService.readConfig(assingEntityKey);

	// 读取并解析维度角色配置
	List<Role> roles = creditSchemeInfo.getDimension().getRoles();

	// The mapper supplies the grouping role fields, the base filter, the select list and the
	// unified customer code id; the select list and filter are extended in place below.
	OverdueBillQueryConditionMapper billCondition = new OverdueBillQueryConditionMapper(creditSchemeInfo,
		dimensionValues, entityConfig);
	List<String> billRoleFields = billCondition.getBillRoleFields();
	QFilter filter = billCondition.getFilter();
	List<String> selectors = billCondition.getSelectors();
	Long cusunicodeId = billCondition.getCusunicodeId();

	// Keys come from the grouped bill rows, not from dimensionValues, so a combination with no
	// matching bills has no entry.
	Map<DimensionValue, BigDecimal> results = new HashMap<>(dimensionValues.size());
	Map<DimensionValue, String> billnos = new HashMap<>(dimensionValues.size());

	// 根据策略字段，查询出符合方案条件的单据
	selectors.add(calculateDateField);
	selectors.add("billno");

	// A field on an entry is addressed as entryKey.key, e.g. entry "entryentity" and key
	// "currency" give "entryentity.currency".
	Field currencyField = entityConfig.getField(CreditElement.ELEMENT_CURRENCY);
	String currencyFieldKey = currencyField.getKey();
	if (currencyField.getEntryKey() != null) {
	    currencyFieldKey = currencyField.getEntryKey() + "." + currencyField.getKey();
	}

	// Bills without a due date are excluded in both quota types.
	filter.and(new QFilter(calculateDateField, "is not null", null));
	if ("overdueamt".equals(quotaType)) {
	    // 逾期金额计算
	    selectors.add(calculateAmtField);

	    // 是否单币别管控,单币别管控时存在直接加币别过滤条件即可
	    if (isSingleCurrencyControl) {
		// With one currency enforced by the filter, amounts can be summed without conversion.
		filter.and(new QFilter(currencyFieldKey, "=", creditSchemeInfo.getCurrency()));
	    } else {
		// 多币别下需要查询币别字段
		selectors.add(currencyFieldKey);
	    }

	    // Only due dates before the start of today count toward the overdue amount.
	    filter.and(new QFilter(calculateDateField, "<", DateUtil.getStartOfDay(new Date())));
	}

	long getConfigAndFilterTime = System.currentTimeMillis();
	logger.info("计算逾期数据 2.解析方案构造查询条件：" + new Date(getConfigAndFilterTime) + " 耗时："
		+ (getConfigAndFilterTime - queryOverdueBeginTime) + " ms");

	DataSet bills = QueryServiceHelper.queryDataSet("ccm.RuleBasedOverdueCalculator.queryoverdue",
		assingEntityKey, String.join(",", selectors), new QFilter[] { filter }, null);

	DataSet processedBills = null;

	long queryBillTime = System.currentTimeMillis();
	logger.info("计算逾期数据 3.查询单据dataset：" + new Date(queryBillTime) + " 耗时："
		+ (queryBillTime - getConfigAndFilterTime) + " ms");

	// The conversion loop iterates this copy, while the other branches group the original bills.
	DataSet billscopy = bills.copy();

	if ("overdueamt".equals(quotaType)) {
	    if (!isSingleCurrencyControl) {
		RowMeta rowMeta = billscopy.getRowMeta();
		DataSetBuilder newBillsBuilder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
		Long schemeCurrencyId = creditSchemeInfo.getCurrency();
		Long schemeExchangeRateTableId = creditSchemeInfo.getExchangeRateTable();

		for (Row bill : billscopy) {
		    Object[] newRow = new Object[rowMeta.getFieldCount()];
		    BigDecimal actual_overdueamt = BigDecimal.ZERO;
		    BigDecimal bill_overdueamt = bill.getBigDecimal(calculateAmtField);
		    Long billCurrencyId = bill.getLong(currencyFieldKey);

		    // Equal currencies keep the amount; otherwise it is converted at today's rate from the
		    // scheme's rate table.
		    if (schemeCurrencyId.longValue() != billCurrencyId.longValue()) {
			// 不同,需要换算当前时间的汇率
			BigDecimal rate = getExChangeRate(billCurrencyId, schemeCurrencyId, schemeExchangeRateTableId,
				new Date());
			// A null rate leaves the amount at zero; getExChangeRate also yields zero when any id
			// is null. Example: 100.00 with rate 7 becomes 700.00.
			if (rate != null) {
			    actual_overdueamt = bill_overdueamt.multiply(rate);
			}
		    } else {
			actual_overdueamt = bill_overdueamt;
		    }

		    for (String fieldName : rowMeta.getFieldNames()) {
			int fieldIndex = rowMeta.getFieldIndex(fieldName);
			// Matching by suffix lets a dotted amount path such as entryentity.amount hit the
			// column named amount.
			if (calculateAmtField.endsWith(fieldName)) {
			    // 设置换算后的金额
			    newRow[fieldIndex] = actual_overdueamt;
			} else {
			    newRow[fieldIndex] = bill.get(fieldName);
			}
		    }
		    newBillsBuilder.append(newRow);

		}
		// 按角色字段分组汇总金额
		processedBills = newBillsBuilder.build().groupBy(billRoleFields.toArray(new String[0]))
			.sum(calculateAmtField).finish();

		long calExchangeAmoutTime = System.currentTimeMillis();
		logger.info("计算逾期数据 4.非币别隔离进行金额换算并汇总：" + new Date(calExchangeAmoutTime) + " 耗时："
			+ (calExchangeAmoutTime - queryBillTime) + " ms");

	    } else {
		long calSumAmtBeginTime = System.currentTimeMillis();
		// 单币别直接汇总
		processedBills = bills.groupBy(billRoleFields.toArray(new String[0])).sum(calculateAmtField).finish();

		long calSumAmtEndTime = System.currentTimeMillis();
		logger.info("计算逾期数据 4.币别隔离不用换算直接汇总：" + new Date(calSumAmtEndTime) + " 耗时："
			+ (calSumAmtEndTime - calSumAmtBeginTime) + " ms");
	    }

	} else {
	    // The minimum due date per group is the oldest one, which gives the largest day count.
	    processedBills = bills.groupBy(billRoleFields.toArray(new String[0])).min(calculateDateField).finish();
	    long calMinDayEndTime = System.currentTimeMillis();
	    logger.info("计算逾期数据 4.计算最小逾期天数：" + new Date(calMinDayEndTime) + " 耗时："
		    + (calMinDayEndTime - queryBillTime) + " ms");
	}

	long buildOverdueResultBeginTime = System.currentTimeMillis();
	// An equal DimensionValue built from a later row replaces the earlier entry in results and
	// billnos.
	for (Row row : processedBills) {
	    // 根据每笔单据的角色字段值，构建角色维度值
	    DimensionValue dimensionValue = new DimensionValue(creditSchemeInfo.getDimension());
	    for (Role role : roles) {
		Field roleField = entityConfig.getRoleField(role.getRoleType());
		// A non-zero cusunicodeId puts that one id under the unified customer code role,
		// whatever the row's customer is. Every other role is read from its bill field.
		if (cusunicodeId != 0 && "CUSUNICODE".equals(role.getRoleType())) {
		    dimensionValue.putValue(role, cusunicodeId);
		} else {
		    String roleFieldKey = roleField.getKey();

		    // 根据角色的基础资料实体, 判断是否有主数据属性,有则需要获取主数据ID
		    String roleBDEntityKey = role.getBasedataEntityKey();
		    MainEntityType roleBDEntityType = MetadataServiceHelper.getDataEntityType(roleBDEntityKey);
		    // Roles whose base data type has a masterid property are keyed by master id, so
		    // versions of the same record fall into one dimension value.
		    if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {

			MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);

			// 单据字段是基础资料类型时取其masterid
			if (assEntityType.getProperty(roleField.getKey()) instanceof BasedataProp) {
			    // Only applied when the bill field itself is a base data reference; other field
			    // types are read as stored.
			    roleFieldKey = roleFieldKey + ".masterid";
			}

		    }

		    // Entry-level role fields need the entry prefix to match the column name in the
		    // grouped row.
		    if (roleField.getEntryKey() == null) {
			dimensionValue.putValue(role, row.get(roleFieldKey));
		    } else {
			dimensionValue.putValue(role, row.get(roleField.getEntryKey() + "." + roleFieldKey));
		    }
		}
	    }

	    if ("overdueamt".equals(quotaType)) {
		// 汇总结果封装
		results.put(dimensionValue, row.getBigDecimal(calculateAmtField));
	    } else if ("days".equals(quotaType)) {
		// 逾期天数

		QFilter dateFilter = new QFilter(calculateDateField, "=",
			row.getDate(calculateDateField));

		// 查询出本次逾期天数对应的单据编号
		DynamicObject bill = QueryServiceHelper.queryOne(assingEntityKey, "billno",
			new QFilter[] { filter, dateFilter });

		// queryOne returns a single bill; when several share the oldest due date, only one bill
		// number is kept.
		if (!ObjectUtils.isEmpty(bill)) {
		    billnos.put(dimensionValue, bill.getString("billno"));
		}
		// Days are counted by DateUtil.getDiffDays from the group's oldest due date to the current
		// time.
		BigDecimal diffDays = BigDecimal
			.valueOf(DateUtil.getDiffDays(row.getDate(calculateDateField), new Date()));
		results.put(dimensionValue, diffDays);
	    }
	}

	long buildOverdueResultEndTime = System.currentTimeMillis();
	logger.info("计算逾期数据 5.汇总：" + new Date(buildOverdueResultEndTime) + " 耗时："
		+ (buildOverdueResultEndTime - buildOverdueResultBeginTime) + " ms");

	// 缓存逾期天数对应的单据编号
	for (Map.Entry<DimensionValue, String> entry : billnos.entrySet()) {
	    // Caching happens after all rows are processed, once per dimension value that found a
	    // bill.
	    OverDueDayHelper.cacheOverdueDayDetailBillno(creditSchemeInfo, entry.getKey(), entry.getValue());
	}

	return results;
    }

    /**
     * 获取汇率
     */
    private BigDecimal getExChangeRate(Long srcCurId, Long tarCurId, Long exRateTableId, Date date) {
	// Zero is returned when any input is null, which the caller turns into a zero amount.
	BigDecimal exchangeRate = BigDecimal.ZERO;

	if (srcCurId == null || tarCurId == null || exRateTableId == null || date == null) {
	    return exchangeRate;
	}
	// Same currency needs no lookup and converts at one.
	if (srcCurId.equals(tarCurId)) {
	    exchangeRate = BigDecimal.ONE;
	} else {
	    // Rate from the given exchange rate table for converting source to target currency at the
	    // given date.
	    exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, tarCurId, date);
	}
	return exchangeRate;
    }

    @Override
    public void close() throws Exception {
	// Releases the service reference; the calculator cannot compute after this.
	this.iCreditEntityConService = null;
    }

}
