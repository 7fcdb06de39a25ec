/*
 * Turns source bills into credit journals as a credit scheme and context describe. For each bill
 * it first decides whether journals are built per bill or per entry row, by checking whether any
 * configured field names an entry key. Each bill or row is matched to the first expression whose
 * filter accepts it, and createJournal fills a journal from bill, row, scheme and context. Amount
 * quotas are converted into the scheme currency through the rate loader. The list variant then
 * merges journals inside each group that share org, dimension value, original unit, quota type and
 * rate.
 */
package kd.scmc.ccm.business.service.journal.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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
import kd.scmc.ccm.business.pojo.journal.Journal;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 基于配置的日记账生成器
 *
 */
public class RuleBasedJournalBuilder implements JournalBuilder {

	/**
	 * Supplies the entity config, expressions, dimension, quota type, target currency and rate
	 * table used for every journal.
	 */
	private CreditScheme scheme;

	/**
	 * Supplies the entity key, credit action and operate key, and is passed to every scheme
	 * lookup.
	 */
	private CreditContext context;

	/**
	 * One loader per builder, reused by every getRate call.
	 */
	private CacheableExchangeRateLoader rateLoader = new CacheableExchangeRateLoader();

	/**
	 * Reads the DimensionValue from a bill or a row; it is built in the constructor from the
	 * scheme and context given there.
	 */
	private DimensionValueGetter dimensionValueGetter;

	/**
	 * Set once when the builder is created, so every conversion by this instance uses that moment
	 * rather than any date on the bill.
	 */
	private Date rateDate = new Date();

	public RuleBasedJournalBuilder(CreditScheme scheme, CreditContext context) {
		this.scheme = scheme;
		this.context = context;
		this.dimensionValueGetter = new DimensionValueGetter(scheme, context);
	}

	@Override
	public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
		List<JournalGroup> journalGroups = new LinkedList<>();
		for (DynamicObject bill : bills) {
			JournalGroup journalGroup = buildJournals(bill);
			groupBy(journalGroup);
			journalGroups.add(journalGroup);
		}
		return journalGroups;
	}

	/**
	 * The group header is filled before any journal is built, so a bill with no matching
	 * expression still returns a group with an empty list. This variant does not merge journals;
	 * only the list variant calls groupBy.
	 */
	public JournalGroup buildJournals(DynamicObject bill) {

		JournalGroup journalGroup = new JournalGroup();
		journalGroup.setScheme(scheme);
		journalGroup.setBillNo(bill.getString("billno"));
		journalGroup.setMainBillId(bill.getLong("id"));
		journalGroup.setMainEntityKey(context.getEntityKey());

		List<Journal> journals = new ArrayList<>();
		journalGroup.setJournals(journals);

		// 1、判断是单据级别的配置还是行级别的配置
		EntityConfig config = scheme.getEntityConfig(context);
		// A non-null key means every row of that entry is processed separately, and a null key
		// means one journal for the whole bill.
		String entryKey = getEntryKey(config);
		// 2、单据级别，配置中的任何字段都没有配置分录主键时，视为单据级配置
		if (entryKey == null) {
			// No matching expression means the bill produces no journal at all.
			Expression expression = matchExpressionByBill(bill);
			if (expression == null) {
				return journalGroup;
			}
			Journal journal = createJournal(bill, null, expression);
			if (journal == null) {
				return journalGroup;
			}
			journals.add(journal);
		} else {
			// 3、分录级别
			DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryKey);
			// Rows are matched independently. A row with no matching expression, or with a zero
			// amount quota, is skipped without affecting the other rows.
			for (DynamicObject row : entry) {
				Expression expression = matchExpressionByRow(row);
				if (expression == null) {
					continue;
				}
				Journal journal = createJournal(bill, row, expression);
				if (journal == null) {
					continue;
				}
				journals.add(journal);
			}
		}
		return journalGroup;
	}

	/**
	 * Returns null only for amount or privilegeamt quotas whose value is zero; every other path
	 * returns a filled journal.
	 */
	private Journal createJournal(DynamicObject bill, DynamicObject row, Expression expression) {
		EntityConfig entityConfig = scheme.getEntityConfig(context);
		Journal journal = new Journal();
		journal.setMainBillId(bill.getLong("id"));
		journal.setMainEntityKey(context.getEntityKey());
		journal.setScheme(scheme);

		journal.setBillNo(bill.getString("billno"));
		journal.setBillId(bill.getLong("id"));
		journal.setAction(context.getCreditAction());
		journal.setDirection(expression.getDirection().name());

		journal.setOp(context.getOperateKey());
		journal.setEntityKey(bill.getDataEntityType().getName());

		if (row != null) {
			journal.setEntryKey(row.getDataEntityType().getName());
			journal.setEntryId(row.getLong("id"));
		}

		Field orgField = entityConfig.getOrgField();
		// Read from the row when the org field lives in an entry, otherwise from the bill. The
		// value is either a base data object, whose id is taken, or the id itself.
		Object orgObj = getValue(bill, row, orgField, getValueGetter(scheme, CreditElement.ELEMENT_ORG));
		if (orgObj instanceof DynamicObject) {
			journal.setOrg(((DynamicObject)orgObj).getLong("id"));
		} else {
			journal.setOrg((Long)orgObj);
		}

		QuotaType quotaType = scheme.getQuotaType();
		ValueGetter quotaValueGetter = expression.getValueGetter();
		journal.setQuotaType(quotaType.getQuotaType());

		// The matched expression's value getter decides which field or formula gives the quota;
		// row-level builds read it from the row.
		BigDecimal originalQuota = BigDecimal.ZERO;
		if (row != null) {

			originalQuota = (BigDecimal)quotaValueGetter.get(row);
		} else {
			originalQuota = (BigDecimal)quotaValueGetter.get(bill);
		}

		DimensionValue dimensionValue = null;
		if (row != null) {
			dimensionValue = (DimensionValue)dimensionValueGetter.get(row);
		} else {
			dimensionValue = (DimensionValue)dimensionValueGetter.get(bill);
		}

		journal.setDimensionValue(dimensionValue);
		journal.setOriginalAmount(originalQuota);

		// Three cases by quota type: amounts are converted by rate, quantities take the material
		// base unit, and any other type is copied unchanged.
		if ("amount".equals(quotaType.getQuotaType()) || "privilegeamt".equals(quotaType.getQuotaType())) {

			// 若额度为0，则不生成日记账
			if (originalQuota.compareTo(BigDecimal.ZERO) == 0) {
				return null;
			}

			Field currencyField = entityConfig.getCurrencyField();
			ValueGetter currencyValueGetter = getValueGetter(scheme, CreditElement.ELEMENT_CURRENCY);
			Object currencyObj = getValue(bill, row, currencyField, currencyValueGetter);
			// Handled like the org value: a base data object gives its id, otherwise the value is
			// taken as the id.
			long currency = 0;
			if (currencyObj instanceof DynamicObject) {
				currency = ((DynamicObject)currencyObj).getLong("id");
			} else {
				currency = (Long)currencyObj;
			}

			journal.setOriginalUnit(currency);
			journal.setUnit(scheme.getCurrency());

			// A missing rate throws, so one unconvertible row aborts the whole build.
			BigDecimal exchangeRate = getRate(currency, scheme.getCurrency(), scheme.getExchangeRateTable(), rateDate);
			journal.setConversionRate(exchangeRate);

			// For example, an original 100 at rate 7.1 gives amount 710, while the original amount
			// stays 100 in the source currency.
			BigDecimal quota = originalQuota.multiply(exchangeRate);
			journal.setAmount(quota);
		} else if ("qty".equals(quotaType.getQuotaType())) {

			// Roles and the mapper's field type keys are paired by index, so role i is read with
			// field type key i.
			Dimension dimension = scheme.getDimension();
			List<Role> roles = dimension.getRoles();
			Map<Role, Object> valueMap = dimensionValue.getValueMap();
			DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getId());
			List<String> fieldTypeKeys = mapper.getFieldTypeKeys();
			for (int i = 0; i < roles.size(); i++) {
				String baseDataKey = mapper.getBaseDataKey(fieldTypeKeys.get(i));
				if ("bd_material".equals(baseDataKey)) {

					Object materialId = valueMap.get(roles.get(i));

					// The material's base unit becomes the journal unit, so quantities are kept in
					// base units; with no material found the unit stays unset.
					DynamicObject material = QueryServiceHelper.queryOne("bd_material", "baseunit",
							new QFilter[] {new QFilter("id", "=", materialId)});
					if (material != null) {
						journal.setUnit(material.getLong("baseunit"));
					}
					// Only the first role backed by bd_material sets the unit; later material
					// roles are ignored.
					break;
				}
			}

			// Quantities are not converted, so conversion rate and original unit are left unset.
			journal.setAmount(originalQuota);
		} else {

			// Other quota types take the original amount unchanged as the journal amount.
			journal.setAmount(originalQuota);

		}

		return journal;
	}

	/**
	 * The first journal seen for a key is kept and later ones add their original and converted
	 * amounts to it. Journals merge only when their rates are equal as keys. For example, two rows
	 * with the same org, dimension, currency and rate and amounts 100 and 50 become one journal of
	 * 150, keeping the first row's entry id and direction.
	 */
	private void groupBy(JournalGroup journalGroup) {
		List<Journal> journals = journalGroup.getJournals();
		Map<CompositeKey, Journal> journalMap = new HashMap<>();
		for (Journal journal : journals) {
			CompositeKey compositeKey = new CompositeKey();
			compositeKey.addKey(journal.getOrg());
			compositeKey.addKey(journal.getDimensionValue());
			compositeKey.addKey(journal.getOriginalUnit());
			compositeKey.addKey(journal.getQuotaType());
			compositeKey.addKey(journal.getConversionRate());

			Journal existingJournal = journalMap.get(compositeKey);
			if (existingJournal != null) {
				// 聚合原币、本币
				existingJournal.setOriginalAmount(existingJournal.getOriginalAmount().add(journal.getOriginalAmount()));
				existingJournal.setAmount(existingJournal.getAmount().add(journal.getAmount()));
			} else {
				journalMap.put(compositeKey, journal);
			}
		}
		// The rebuilt list follows HashMap iteration order, not the order in which rows were
		// built.
		journalGroup.setJournals(new LinkedList<>(journalMap.values()));
	}

	/**
	 * 配置中只要有一个字段配置了分录，则有分录
	 */
	private String getEntryKey(EntityConfig entityConfig) {
		// 取组织字段的分录key
		Field orgField = entityConfig.getOrgField();
		// Checked in this order: org field, currency field, role fields in dimension role order,
		// then each expression's condition fields and formula fields. The first non-null key wins,
		// so the earlier field decides when fields name different entries.
		if (orgField.getEntryKey() != null) {
			return orgField.getEntryKey();
		}
		// 取币别字段的分录key
		Field currencyField = entityConfig.getCurrencyField();
		if (currencyField.getEntryKey() != null) {
			return currencyField.getEntryKey();
		}
		// 取角色字段的分录key
		Map<String, Field> creditRolesKeyMap = entityConfig.getCreditRolesKeyMap();
		for (Role role : scheme.getDimension().getRoles()) {
			// Every dimension role must have a field in the config under its role type.
			Field field = creditRolesKeyMap.get(role.getRoleType());
			if (field.getEntryKey() != null) {
				return field.getEntryKey();
			}
		}
		// 取表达式条件及计算公式字段的分录key
		List<Expression> expressions = scheme.getExpressions(context);
		for (Expression exp : expressions) {
			List<Field> refFields = exp.getCondition().getFields();
			for (Field field : refFields) {
				if (field.getEntryKey() != null) {
					return field.getEntryKey();
				}
			}
			CreditFormula formula = exp.getFormula();
			// A formula is optional; expressions without one contribute only their condition
			// fields.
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
		// No configured field lives in an entry, so the bill is treated as one unit.
		return null;
	}

	/**
	 * In a row-level build, fields without an entry key are still read from the bill header. In a
	 * bill-level build no field has an entry key, so the null row is never read.
	 */
	private Object getValue(DynamicObject bill, DynamicObject row, Field field, ValueGetter fieldValueGetter) {
		if (field.getEntryKey() != null) {
			return fieldValueGetter.get(row);
		}
		return fieldValueGetter.get(bill);
	}

	/**
	 * Resolves the getter for one credit element through the scheme, using the current context.
	 */
	private ValueGetter getValueGetter(CreditScheme creditScheme, CreditElement element) {
		return creditScheme.getValueGetter(getContext(), element);
	}

	/**
	 * The first match in the scheme's expression order wins, and later matching expressions are
	 * ignored.
	 */
	private Expression matchExpressionByBill(DynamicObject bill) {
		List<Expression> expressions = scheme.getExpressions(getContext());
		for (Expression exp : expressions) {
			if (exp.getFilter().isBillMatch(bill)) {
				return exp;
			}
		}
		return null;
	}

	/**
	 * Same first-match rule as for bills, applied to a single entry row.
	 */
	private Expression matchExpressionByRow(DynamicObject row) {
		List<Expression> expressions = scheme.getExpressions(getContext());
		for (Expression exp : expressions) {
			if (exp.getFilter().isRowMatch(row)) {
				return exp;
			}
		}
		return null;
	}

	/**
	 * Returns the loader's rate when it finds one, and otherwise always throws. Currency and rate
	 * table names are loaded only to build the message; a missing record shows as an empty name.
	 */
	private BigDecimal getRate(long srcCurrencyId, long targetCurrencyId, long exchangeRateTableId, Date rateDate) {
		BigDecimal rate = rateLoader.getRate(srcCurrencyId, targetCurrencyId, exchangeRateTableId, rateDate);
		if (rate != null) {

			return rate;
		}

		DynamicObject srcCurrency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrencyId, "bd_currency");
		DynamicObject targetCurrency = BusinessDataServiceHelper.loadSingleFromCache(targetCurrencyId, "bd_currency");
		DynamicObject exchangeRateTable =
				BusinessDataServiceHelper.loadSingleFromCache(exchangeRateTableId, "bd_exratetable");

		String srcCurrencyName = srcCurrency == null ? "" : srcCurrency.getString("name");
		String targetCurrencyName = targetCurrency == null ? "" : targetCurrency.getString("name");
		String rateTableName = exchangeRateTable == null ? "" : exchangeRateTable.getString("name");

		// Localized text is loaded by resource key from the scmc-ccm project, and the three names
		// fill its placeholders in order.
		String message = String.format(
				ResManager.loadKDString(
						"信用管理：信用额度折算失败，汇率表没有维护对应的汇率。原币：%1$s，目标币：%2$s，汇率表：%3$s", "RuleBasedJournalBuilder_0",
						"scmc-ccm", new Object[0]),
				srcCurrencyName, targetCurrencyName, rateTableName);
		throw new KDBizException(message);
	}

	public CreditScheme getScheme() {
		return scheme;
	}

	public void setScheme(CreditScheme scheme) {
		this.scheme = scheme;
	}

	public CreditContext getContext() {
		return context;
	}

	/**
	 * Expression matching and value getter lookups read the context through getContext, so a new
	 * context affects every later lookup.
	 */
	public void setContext(CreditContext context) {
		this.context = context;
	}
}
