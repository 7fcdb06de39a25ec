/*
 * Finds the credit control schemes that apply to the bills being processed and the current
 * operation. getEffectiveCreditSchemeList drives the flow: getBillOrgIds collects organisation ids
 * from the bills, and getOrgSchemes loads each organisation's enabled, audited schemes.
 * createCreditScheme turns every row into a CreditScheme with its dimension, merged bill
 * strategies and entity configs. isSchemeMatch then filters those schemes against the entity and
 * operation held in CreditContext, and the survivors are validated and written to the credit log.
 * The entity-config service is set in the constructor and dropped by close, so every load must
 * happen before close.
 */
package kd.scmc.ccm.business.service.scheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.formulavalue.AmountFormulaValueGetter;
import kd.scmc.ccm.business.formulavalue.ConstValueGettter;
import kd.scmc.ccm.business.helper.CreditSchemeValidatorHelper;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.QuotaType;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.pojo.exprfilter.CreditCondition;
import kd.scmc.ccm.business.pojo.exprfilter.CreditFormula;
import kd.scmc.ccm.business.pojo.exprfilter.Expression;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;
import kd.scmc.ccm.business.prefilter.BillConditionFilter;
import kd.scmc.ccm.business.service.entityconfig.ICreditEntityConService;
import kd.scmc.ccm.common.enums.Direction;
import kd.scmc.ccm.common.util.CreditContext;

public class CreditSchemeServiceImpl extends AbstractCreditSchemeService {

	private static final Log logger = LogFactory.getLog(CreditSchemeServiceImpl.class);

	/**
	 * Reads entity configs for getBillOrgIds and createCreditScheme; close sets it to null.
	 */
	private ICreditEntityConService iCreditEntityConService;

	/**
	 * The bills handed to the superclass are the ones getBillOrgIds reads organisations from.
	 */
	public CreditSchemeServiceImpl(DynamicObject[] bills) {
		super(bills);
		iCreditEntityConService = CreditServiceFactory.doCreateCreditEntityConService();
	}

	/**
	 * 获取生效的信控方案
	 * 
	 * @return
	 */
	@Override
	public List<CreditScheme> getEffectiveCreditSchemeList() {
		// An empty org set means no schemes are loaded, and the log then records that no usable
		// scheme exists.
		Set<Long> billOrgIds = getBillOrgIds();
		List<CreditScheme> usefulSchemeList = new LinkedList<>();

		// Schemes are loaded once per organisation; a scheme that matches several of them (a
		// GLOBAL one) is listed once.
		Set<Long> listedSchemeIds = new HashSet<>();
		for (Long orgId : billOrgIds) {
			getOrgSchemes(orgId).stream().filter(scheme -> listedSchemeIds.add(scheme.getId())).forEach(usefulSchemeList::add);
		}

		// An explicit iterator allows removal during traversal. isSchemeMatch also strips
		// non-matching strategies from each scheme it keeps.
		Iterator<CreditScheme> creditSchemeIterator = usefulSchemeList.iterator();
		while (creditSchemeIterator.hasNext()) {
			CreditScheme scheme = creditSchemeIterator.next();
			if (!isSchemeMatch(scheme)) {
				creditSchemeIterator.remove();
				logger.info("信控方案编码:{} 名称:{} 上的单据策略未匹配当前操作，不对该信控方案进行检查.", scheme.getNumber(), scheme.getName());
			}
		}

		logger.info("信控方案校验服务开始……");

		// Validation sees only the schemes left after the operation match.
		CreditSchemeValidatorHelper.validate(usefulSchemeList);

		logger.info("信控方案个数有:{}个", usefulSchemeList.size());

		this.writeCreateSchemeLog(usefulSchemeList);

		return usefulSchemeList;
	}

	/**
	 * A non-empty result is logged as the scheme list under the key "creditscheme". Otherwise only
	 * a localized message is logged.
	 */
	private void writeCreateSchemeLog(List<CreditScheme> usefulSchemeList) {
		if (usefulSchemeList.size() > 0) {
			CreditLogCollectInfo.collectCreditLogInfo("creditscheme", usefulSchemeList);
		} else {
			CreditLogCollectInfo
					.collectCreditLogInfo(ResManager.loadKDString("不存在可用的信控方案", "CreditSchemeServiceImpl_0", "scmc-ccm"));
		}
	}

	/**
	 * 校验单据实体与操作相匹配
	 * 
	 * @param scheme
	 * @return
	 */
	private boolean isSchemeMatch(CreditScheme scheme) {
		// Only strategies for the current entity count. Those whose operation does not match are
		// removed from this freshly built scheme, and the others are left alone. For example, a
		// scheme with strategies for entities A and B matches when the context entity is A and A's
		// op matches, but returns false with nothing removed when the context entity is C.
		CreditContext context = CreditContext.get();
		List<BillStrategy> billStrategies = scheme.getBillStrategies();
		boolean isMatch = false;

		Iterator<BillStrategy> iterator = billStrategies.iterator();

		while (iterator.hasNext()) {
			BillStrategy billStrategy = iterator.next();

			if (Objects.equals(billStrategy.getEntityKey(), context.getEntityKey())) {
				if (!isOpMatch(billStrategy, context)) {
					iterator.remove();
				} else {
					isMatch = true;
				}
			}
		}

		return isMatch;
	}

	/**
	 * 校验信控方案的操作和单据上的操作相匹配
	 * 
	 * @param billStrategy
	 * @param context
	 * @return
	 */
	private boolean isOpMatch(BillStrategy billStrategy, CreditContext context) {
		// For CHECK, the operate key must be among the check ops. For UPDATE, it must equal the
		// update op or be a reverse op. QUERYBALANCE matches any strategy, and every other action
		// matches none.
		if("CHECK".equals(context.getCreditAction())) {
			return billStrategy.getCheckOps().contains(context.getOperateKey());
		}else if("UPDATE".equals(context.getCreditAction())) {
			return Objects.equals(context.getOperateKey(), billStrategy.getUpdateOp()) || billStrategy.getReverseOps().contains(context.getOperateKey());
		}else if("QUERYBALANCE".equals(context.getCreditAction())) {
			return true;
		}else {
			return false;
		}	
	}

	/**
	 * 组织启用且已审核的方案，全局方案适用于所有组织
	 */
	public List<CreditScheme> getOrgSchemes(Long orgId) {
		// Each call converts rows into new CreditScheme objects, and GLOBAL schemes come back for
		// every org id, which is why the caller deduplicates by id.
		List<CreditScheme> schemes = new LinkedList<>();
		QFilter orgFilter = new QFilter("orgentry.org", "=", orgId)
				.or(new QFilter("orgscope", "=", "GLOBAL"));
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter[] filter = new QFilter[] { enableFilter, orgFilter, statusFilter };
		Map<Object, DynamicObject> schemeMap = BusinessDataServiceHelper.loadFromCache("ccm_scheme", filter);
		schemeMap.values().forEach(row -> {
			CreditScheme scheme = createCreditScheme(row);
			schemes.add(scheme);
		});
		return schemes;
	}

	/**
	 * 信控维度及其角色
	 */
	public static Dimension createDimension(DynamicObject dimensionObj) {
		// All role records named in the entry are loaded in one batch. Each row then takes its
		// number and name from the entry, and its basedata key and controlled flag from the loaded
		// ccm_role record.
		Dimension dimension = new Dimension();
		dimension.setId(dimensionObj.getLong("id"));
		DynamicObjectCollection rolesEntry = dimensionObj.getDynamicObjectCollection("entry");
		List<Long> roleIds = rolesEntry.stream()
				.map((role) -> role.getLong("role.id"))
				.collect(Collectors.toList());
		// 都放缓存
		Map<Object, DynamicObject> roles = BusinessDataServiceHelper.loadFromCache(roleIds.toArray(),
				MetadataServiceHelper.getDataEntityType("ccm_role"));

		for (DynamicObject roleObj : rolesEntry) {
			Role role = new Role(roleObj.getString("role.number"));
			role.setRoleName(roleObj.getString("role.name"));
			DynamicObject tempRole = roles.get(roleObj.getLong("role.id"));
			role.setBasedataEntityKey(tempRole.getString("basedata.id"));
			role.setIsControled(tempRole.getBoolean("iscontroled"));
			dimension.getRoles().add(role);
		}

		return dimension;
	}

	/**
	 * 将接收的动态对象放到类CreditScheme中
	 * 
	 * @param rawScheme
	 * @return 信控方案
	 */
	public CreditScheme createCreditScheme(DynamicObject rawScheme) {
		
		CreditScheme scheme = new CreditScheme();
		scheme.setNumber(rawScheme.getString("number"));
		// 多语言
		String name = rawScheme.getLocaleString("name").getLocaleValue();
		scheme.setName(name);
		scheme.setBizstate(rawScheme.getString("bizstate"));
		scheme.setChecktypenumber(rawScheme.getString("checktype.number"));
		scheme.setValidity(rawScheme.getString("validity"));
		scheme.setDefaultquota(rawScheme.getBigDecimal("defaultquota"));
		scheme.setDefaultdays(rawScheme.getBigDecimal("defaultdays"));
		scheme.setYearbegindate(rawScheme.getDate("yearbegindate"));
		scheme.setId(rawScheme.getLong("id"));
		scheme.setCurrency(rawScheme.getLong("currency.id"));
		scheme.setSingleCurrencyControl(rawScheme.getBoolean("singlecurcontrol"));
		scheme.setExchangeRateTable(rawScheme.getLong("exratetable.id"));

		// The dimension and its roles are built once per scheme row.
		Dimension dimension = createDimension(rawScheme.getDynamicObject("dimension"));

		boolean autoCreateArchive = rawScheme.getBoolean("autocreatearchive");
		scheme.setAutocreatearchive(autoCreateArchive);
		scheme.setReverseForAllBS(rawScheme.getBoolean("reverseforallbs"));
	
		scheme.setDimension(dimension);
		// Collects one entity key per entry row, repeats included, for the single readConfigList
		// call below.
		List<String> entityKeys = new LinkedList<>();

		// getQuotaType throws on an unrecognised check type, so such a scheme aborts the whole
		// load.
		QuotaType quotaType = new QuotaType(getQuotaType(rawScheme.getString("checktype.number")));
		scheme.setQuotaType(quotaType);
		
		DynamicObjectCollection entry = rawScheme.getDynamicObjectCollection("entry");
		// 单据策略
		Set<Long> billStrategyIds = entry.stream().map((row) -> row.getLong("billstrategy.id"))
				.collect(Collectors.toSet());
		Map<Object, DynamicObject> billSettings = BusinessDataServiceHelper.loadFromCache(billStrategyIds.toArray(),
				"ccm_billstrategy");

		for (DynamicObject row : entry) {
			DynamicObject billSetting = billSettings.get(row.getLong("billstrategy.id"));
			BillStrategy billStrategy = createBillStrategy(billSetting);
			// The control mode comes from the scheme's entry row, not from the strategy record.
			billStrategy.setMode(row.getString("controlmode"));
			boolean merge = false;

			// A new strategy merges into an existing one with the same entity key and update op
			// whose reverse ops include all of its own. Only its expressions are appended, so its
			// mode and check ops are dropped. The loop does not stop, so the expressions go into
			// every qualifying strategy. For example, two rows for entity X with update op "audit"
			// and reverse op "unaudit" end as one strategy holding both rows' expressions.
			for(BillStrategy strategy:scheme.getBillStrategies()) {
				if(Objects.equals(strategy.getEntityKey(), billStrategy.getEntityKey()) && Objects.equals(strategy.getUpdateOp(), billStrategy.getUpdateOp()) && strategy.getReverseOps().containsAll(billStrategy.getReverseOps())) {
					merge = true;
					strategy.getExpressions().addAll(billStrategy.getExpressions());
				}
			}
			if(!merge) {
				scheme.getBillStrategies().add(billStrategy);
			}
			
			entityKeys.add(billStrategy.getEntityKey());
		}

		List<EntityConfig> configs = iCreditEntityConService.readConfigList(entityKeys);
		
		// Configs are matched by entity key. A strategy without a matching config gets none, and
		// if several configs share a key, the last one wins.
		for(BillStrategy billStrategy: scheme.getBillStrategies()) {
			for (EntityConfig config : configs) {
				if (Objects.equals(billStrategy.getEntityKey(), config.getEntityKey())) {
					billStrategy.setConfig(config);
				}
			}
		}

		// Only SINGLE reads explicit org ids, skipping rows whose org is empty. Other scopes leave
		// the org scope list unset.
		String orgScope = rawScheme.getString("orgscope");
		scheme.setOrgscope(orgScope);
		scheme.setGlobalScheme("GLOBAL".equals(orgScope));
		if ("SINGLE".equals(orgScope)) {
			DynamicObjectCollection orgEntry = rawScheme.getDynamicObjectCollection("orgentry");
			List<Long> orgIds = new ArrayList<>(orgEntry.size());
			for (DynamicObject orgRow : orgEntry) {
				DynamicObject orgObj = orgRow.getDynamicObject("org");
				if (orgObj != null) {
					orgIds.add(orgObj.getLong("id"));
				}
			}
			scheme.setOrgScopes(orgIds);
		}

		return scheme;
	}

	private BillStrategy createBillStrategy(DynamicObject billSetting) {

		BillStrategy billStrategy = new BillStrategy();
		String entityKey = billSetting.getString("entity.id");

		billStrategy.setEntityKey(entityKey);
		billStrategy.setPluginType(billSetting.getString("plugintype"));
		billStrategy.setPluginName(billSetting.getString("pluginname"));

		// Each op list is parsed from a comma-separated field.
		List<String> reduceOps = getCreditOpList(billSetting, "reduceops");
		List<String> increaseOps = getCreditOpList(billSetting, "increaseops");
		List<String> checkOps = getCreditOpList(billSetting, "checkops");

		billStrategy.setReduceOps(reduceOps);
		billStrategy.setIncreaseOps(increaseOps);
		billStrategy.setCheckOps(checkOps);

		// Without explicit check ops, the ischeck flag makes the reduce ops double as check ops,
		// sharing the same list.
		if (checkOps.isEmpty() && billSetting.getBoolean("ischeck")) {
			billStrategy.setCheckOps(reduceOps);
		}

		String forwardAction = billSetting.getString("forwardaction");
		
		// A null forwardaction stays null here and falls back to REDUCE below.
		billStrategy.setForwardAction(forwardAction == null ? null : forwardAction.toUpperCase());

		// 默认跟随额度降额
		Direction direction = Direction.REDUCE;
		// valueOf throws IllegalArgumentException if the upper-cased value names no Direction
		// constant.
		if (StringUtils.isNotBlank(forwardAction)) {
			direction = Direction.valueOf(forwardAction.toUpperCase());
		}
		billStrategy.setDirection(direction);

		List<String> reverseOps = new LinkedList<>();
		String updateOp = null;

		// 是否有反操作
		for (String op : reduceOps) {
			if (isReverseOp(op, direction, increaseOps, reduceOps)) {
				reverseOps.add(op);
			} else {
				updateOp = op;
			}
		}

		for (String op : increaseOps) {
			if (isReverseOp(op, direction, increaseOps, reduceOps)) {
				reverseOps.add(op);
			} else {
				updateOp = op;
			}
		}

		billStrategy.setUpdateOp(updateOp);
		billStrategy.setReverseOps(reverseOps);

		// 额度校验表达式、占用额度表达式
		DynamicObjectCollection checkEntry = billSetting.getDynamicObjectCollection("checkentry");
		String checkTypeNumber = billSetting.getString("checktype.number");

		// For the check types that getQuotaType maps to days and overdueamt, an empty check entry
		// still yields one expression with no condition. That keeps the strategy from being left
		// without expressions.
		if (checkEntry.size() == 0
				&& ( "KZFW002".equals(checkTypeNumber) || "KZFW006".equals(checkTypeNumber))) {

			Expression expression = new Expression();
			expression.setDirection(direction);
			CreditCondition condition = new CreditCondition(entityKey, null);
			expression.setCondition(condition);
			expression.setFilter(new BillConditionFilter((CreditCondition) null));
			billStrategy.getExpressions().add(expression);

		}

		// Each check row adds one expression, with its condition from newcheckfilter_tag and its
		// formula from newcheckformula_tag.
		for (DynamicObject row : checkEntry) {
			Expression expression = new Expression();
			expression.setDirection(direction);
			setExpressionByFilterCondition(expression, row, "newcheckfilter_tag", entityKey);
			setExpressionByValueFormual(expression, row, "newcheckformula_tag", entityKey);
			billStrategy.getExpressions().add(expression);
		}

		// 单据数据源处理
		Expression expression = new Expression();

		// The data-source expression gets a condition only when an assigned entity exists. That
		// condition is keyed by the entity's id, while setAssingEntityKey below stores its number.
		DynamicObject assingEntity = billSetting.getDynamicObject("assingentity");

		if (!ObjectUtils.isEmpty(assingEntity)) {
			setExpressionByFilterCondition(expression, billSetting, "newdatafilter_tag",
					assingEntity.getString("id"));
		}

		billStrategy.setExpression(expression);

		String checkType = billSetting.getString("checktype.number");

		// 如果是账期额度单据需要设置取值字段的表达式

		if ("KZFW002".equals(checkType)) {
			billStrategy.setCalculateDate(billSetting.getString("calculatedate"));

		} else if ("KZFW006".equals(checkType)) {
			billStrategy.setCalculateDate(billSetting.getString("calculatedate"));
			billStrategy.setCalculateAmt(billSetting.getString("calculateamt"));
		}

		if (!ObjectUtils.isEmpty(assingEntity)) {
			billStrategy.setAssingEntityKey(assingEntity.getString("number"));
		}

		return billStrategy;
	}

	private void setExpressionByValueFormual(Expression expression, DynamicObject data, String valueFormualName,
			String entityKey) {
		// A non-blank value is parsed as JSON into a CRFormula and evaluated through
		// AmountFormulaValueGetter. A blank value gets an empty formula whose getter always yields
		// zero.
		String rawFormulaStr = data.getString(valueFormualName);

		if (StringUtils.isNotBlank(rawFormulaStr)) {
			CRFormula crFormula = SerializationUtils.fromJsonString(rawFormulaStr, CRFormula.class);
			CreditFormula formula = new CreditFormula(entityKey, crFormula.getExpression());
			expression.setFormula(formula);

			expression.setValueGetter(new AmountFormulaValueGetter(formula));
		} else {
			CreditFormula formula = new CreditFormula(entityKey, null);
			expression.setFormula(formula);
			expression.setValueGetter(new ConstValueGettter(BigDecimal.ZERO));
		}
	}

	private void setExpressionByFilterCondition(Expression expression, DynamicObject data, String filterConditionName,
			String entityKey) {

		// A non-blank value is parsed as JSON into a CRCondition. A blank value gives a condition
		// with no CRCondition and a filter built from null.
		String filterCondition = data.getString(filterConditionName);

		if (StringUtils.isNotBlank(filterCondition)) {
			CRCondition crCondition = SerializationUtils.fromJsonString(filterCondition, CRCondition.class);
			CreditCondition condition = new CreditCondition(entityKey, crCondition);
			expression.setCondition(condition);
			expression.setFilter(new BillConditionFilter(condition));
		} else {
			CreditCondition condition = new CreditCondition(entityKey, null);
			expression.setCondition(condition);
			expression.setFilter(new BillConditionFilter((CreditCondition) null));
		}

	}

	private boolean isReverseOp(String op, Direction direction, List<String> increaseOps, List<String> reduceOps) {
		// These four ops are always reverse ops. Any other op is reverse when it is in the list
		// opposite to the direction: the increase ops for REDUCE, and the reduce ops for every
		// other direction.
		if ("unsubmit".equals(op) || "unaudit".equals(op) || "bizunclose".equals(op) || "bizuncancel".equals(op)) {
			return true;
		}

		if (direction == Direction.REDUCE) {
			return increaseOps.contains(op);
		} else {
			return reduceOps.contains(op);
		}
	}

	private List<String> getCreditOpList(DynamicObject billSetting, String creditOpType) {

		// Blank pieces are skipped, so "submit,,audit" gives [submit, audit].
		String[] creditOps = billSetting.getString(creditOpType).split(",");

		List<String> creditOpList = new LinkedList<>();

		for (String op : creditOps) {
			if (StringUtils.isNotBlank(op)) {
				creditOpList.add(op);
			}
		}
		return creditOpList;
	}

	/**
	 * An unlisted check type throws IllegalArgumentException instead of returning null.
	 */
	private String getQuotaType(String checkType) {
		String quotaType = null;

		switch (checkType) {
		case "KZFW001":
			quotaType = "amount";
			break;
		case "KZFW002":
			quotaType = "days";
			break;
		case "KZFW003":
			quotaType = "qty";
			break;
		case "KZFW006":
			quotaType = "overdueamt";
			break;
		case "KZFW010":
			quotaType = "privilegeamt";
			break;
		case "KZFW011":
			quotaType = "privilegeday";
			break;
		default:
			throw new IllegalArgumentException("Unknow checktype:" + checkType);
		}

		return quotaType;
	}

	/**
	 * 获取业务单据上的组织ID
	 * 
	 * @return
	 */
	private Set<Long> getBillOrgIds() {
		// Runs inside the "ccm.getconfig" audit scope, which try-with-resources closes.
		try (Auditable audit = Audit.audit("ccm.getconfig")) {
			EntityConfig config = iCreditEntityConService.readConfig(CreditContext.get().getEntityKey());
			Set<Long> creditOrgSet = new HashSet<>();
			Field orgField = config.getOrgField();
			// If the org field sits on an entry, every row of every bill is read; otherwise the
			// header field is read. Empty values are skipped, and the set removes duplicates.
			if (orgField.getEntryKey() != null) {
				for (DynamicObject bill : bills) {
					DynamicObjectCollection entry = bill.getDynamicObjectCollection(orgField.getEntryKey());
					for (DynamicObject row : entry) {
						DynamicObject creditUnit = row.getDynamicObject(orgField.getKey());
						if (creditUnit != null) {
							creditOrgSet.add(creditUnit.getLong("id"));
						}
					}
				}
			} else {
				for (DynamicObject bill : bills) {
					DynamicObject creditUnit = bill.getDynamicObject(orgField.getKey());
					if (creditUnit != null) {
						creditOrgSet.add(creditUnit.getLong("id"));
					}
				}
			}

			logger.info("信控检查服务，获取业务单据上组织ID如下：{}", creditOrgSet);
			return creditOrgSet;

		}

	}

	@Override
	public void close() throws Exception {
		// Only the reference is dropped. Schemes already returned remain usable.
		if (iCreditEntityConService != null) {
			iCreditEntityConService = null;
		}
	}

}
