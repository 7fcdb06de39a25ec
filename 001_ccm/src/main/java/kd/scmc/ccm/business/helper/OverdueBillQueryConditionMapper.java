/*
 * Builds, in its constructor, the filter and select list for querying the bills assigned to the
 * current entity's bill strategy under a credit scheme. The filter starts as an always-true
 * condition and then narrows in this order: org scopes, the scheme currency when an overdue-amount
 * quota uses single-currency control, the strategy's own filter expression, and one IN condition
 * per dimension role. Role values come from the given dimension values. A unified customer code
 * expands to its customers, and masterid-based basedata is resolved. The getters return this state
 * after construction.
 */
package kd.scmc.ccm.business.helper;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditElement;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.pojo.exprfilter.Expression;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * <p>
 * 映射器，将计算方案中的维度字段和过滤条件，分别转换为查询的select & qfilter.
 * </p>
 *
 */
public class OverdueBillQueryConditionMapper {
    /**
     * 过滤条件.
     */
    private QFilter filter = new QFilter("1", "=", 1);

    /**
     * 查询字段.
     */
    private List<String> selectors = new LinkedList<>();

    /**
     * 单据角色字段.
     */
    private List<String> billRoleFields = new LinkedList<>();

    /**
     * 统一客户码ID.
     */
    private Long cusunicodeId = 0L;

    /**
    * <p>
    * 根据提供的计算方案生成查询规则.
    * </p>
    *
    * @param creditScheme 完整的计算方案.
    * @param dimensionValues 维度值，为处理的维度值集合.
    * @param entityConfig 计算方案当前处理的实体的配置.
    *
    */
    public OverdueBillQueryConditionMapper(CreditScheme creditScheme, Set<DimensionValue> dimensionValues,
        EntityConfig entityConfig) {

        // 获取单据业务策略配置
        CreditContext creditContext = CreditContext.get();
        // The strategy is chosen by the entity key held in CreditContext, not by entityConfig, and
        // getBillStrategy throws IllegalArgumentException if the scheme has none for that key. Its
        // assigned entity key names the bill type whose metadata is read below.
        BillStrategy billStrategyFi = creditScheme.getBillStrategy(creditContext.getEntityKey());
        String arApBillKey = billStrategyFi.getAssingEntityKey();

        // 使用范围
        List<Long> orgScopes = creditScheme.getOrgScopes();
        // A null or empty scope list adds no org condition, so bills of every org pass this step.
        if (orgScopes != null && orgScopes.size() > 0) {
            Field orgField = entityConfig.getOrgField();
            String orgKey = orgField.getKey();
            if (orgField.getEntryKey() != null) {
                // Entry fields are addressed as entryKey.key, e.g. entry "entry" and key "org"
                // give "entry.org". Head fields use the bare key.
                orgKey = orgField.getEntryKey() + "." + orgField.getKey();
            }
            this.filter.and(new QFilter(orgKey, "in", orgScopes));
        }

        // 逾期金额且单币控制时，按方案币别过滤单据
        if ("overdueamt".equals(creditScheme.getQuotaType().getQuotaType()) && creditScheme.isSingleCurrencyControl()) {
            Field currencyField = entityConfig.getField(CreditElement.ELEMENT_CURRENCY);
            String currencyKey = currencyField.getKey();
            if (currencyField.getEntryKey() != null) {
                currencyKey = currencyField.getEntryKey() + "." + currencyField.getKey();
            }
            // The scheme currency is a primitive long, boxed here so the filter compares ids as
            // Long.
            this.filter.and(new QFilter(currencyKey, "=", Long.valueOf(creditScheme.getCurrency())));
        }

        // 单据过滤条件
        Expression expFi = billStrategyFi.getExpression();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(arApBillKey);

        // An empty strategy condition is skipped and leaves the filter unchanged. Otherwise the
        // stored FilterCondition is compiled against the assigned bill type's metadata and ANDed
        // in.
        if (!ObjectUtils.isEmpty(expFi.getCondition().getCondition())) {
            FilterCondition fc = expFi.getCondition().getCondition().getFilterCondition();
            FilterBuilder fb = new FilterBuilder(dataEntityType, fc);
            fb.buildFilter();
            this.filter.and(fb.getQFilter());
        }

        // 按维度角色过滤
        List<Role> roles = creditScheme.getDimension().getRoles();
        // Each dimension role adds one IN condition on its bill field, so a bill must match every
        // role. The same field path is also recorded as a selector and as a bill role field.
        for (Role role : roles) {
            String roleType = role.getRoleType();
            // 单据业务实体中的角色字段
            Field roleField = entityConfig.getRoleField(roleType);

            // A role with no mapped bill field stops construction with a KDBizException whose
            // loaded message is formatted with the role name.
            if (roleField == null) {
                String errMessage = ResManager.loadKDString("\u903e\u671f\u5355\u636e\u6ce8\u518c: %s \u914d\u7f6e\u6709\u8bef\uff0c\u8bf7\u68c0\u67e5\u3002",
                    "OverdueBillQueryConditionMapper_0", "scmc-ccm", new Object[0]);
                throw new KDBizException(String.format(errMessage, role.getRoleName()));
            }

            // Each role gets a fresh id set; cusunicodeId is set and expanded for the CUSUNICODE
            // role only.
            Set<Long> roleIds = new HashSet<>(dimensionValues.size());
            for (DimensionValue dimensionValue : dimensionValues) {
                // Values are parsed through their string form, so each must be decimal number text
                // such as "100"; a null value throws here.
                Object value = dimensionValue.getValue(role);
                if ("CUSUNICODE".equals(roleType)) {
                    this.cusunicodeId = Long.valueOf(String.valueOf(value));
                } else {
                    roleIds.add(Long.valueOf(value.toString()));
                }
            }

            // 统一客户码展开为其下的客户
            if ("CUSUNICODE".equals(roleType) && this.cusunicodeId != 0) {
                // The unified code is expanded into the customers on its entry rows, and these are
                // added to the unified code role's ids.
                DynamicObjectCollection cusunicodes = QueryServiceHelper.query("ccm_cusunicode", "entry.e_customer",
                    new QFilter[] {new QFilter("id", "=", this.cusunicodeId)});
                // Each query row is one entry line, so a code with three customer lines adds three
                // ids, and a code with no lines adds none.
                for (DynamicObject cusunicode : cusunicodes) {
                    roleIds.add(cusunicode.getLong("entry.e_customer"));
                }
            }

            // 角色值
            String roleFieldKey = roleField.getKey();
            // roleFieldKey may gain a ".masterid" suffix below, so it is kept apart from
            // roleField.getKey().
            String roleBDEntityKey = role.getBasedataEntityKey();

            // 如果是基础资料，要判断过滤条件时候是id还是masterid
            MainEntityType roleBDEntityType = MetadataServiceHelper.getDataEntityType(roleBDEntityKey);
            // 如果该维度基础资料里没有masterid字段，可不用处理
            if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
                // Only basedata types that have a masterid property reach here. The bill field's
                // property type then decides whether the ids are swapped or the compared path
                // changes.
                MainEntityType arApBillType = MetadataServiceHelper.getDataEntityType(arApBillKey);
                // 角色字段
                if (arApBillType.getProperty(roleField.getKey()) instanceof BigIntProp) {
                    // 角色值按masterid处理，查出对应的全部id
                    QFilter q = new QFilter("masterid", "in", roleIds);
                    DynamicObjectCollection roleIdCollection =
                        QueryServiceHelper.query(roleBDEntityKey, "id", new QFilter[] {q});
                    // If no record matches, roleIds keeps the original values instead of becoming
                    // empty.
                    if (roleIdCollection != null && !roleIdCollection.isEmpty()) {
                        Set<Long> roleIdsNew = new HashSet<Long>(16);
                        roleIdCollection.stream().forEach(roleValue -> roleIdsNew.add(roleValue.getLong("id")));
                        roleIds.clear();
                        roleIds.addAll(roleIdsNew);
                    }
                } else if (arApBillType.getProperty(roleField.getKey()) instanceof BasedataProp) {
                    // 基础资料字段按masterid比较
                    roleFieldKey = roleFieldKey + ".masterid";
                }
            }
            // A head field uses the key directly. An entry field is prefixed with its entry key,
            // e.g. "entry.customer.masterid", in the filter, the selectors and the role fields
            // alike.
            if (roleField.getEntryKey() == null) {
                this.filter.and(new QFilter(roleFieldKey, "in", roleIds));
                this.selectors.add(roleFieldKey);
                this.billRoleFields.add(roleFieldKey);
            } else {
                this.filter.and(new QFilter(roleField.getEntryKey() + "." + roleFieldKey, "in", roleIds));
                this.selectors.add(roleField.getEntryKey() + "." + roleFieldKey);
                this.billRoleFields.add(roleField.getEntryKey() + "." + roleFieldKey);
            }
        }
    }

    /**
    * <p>
    * 获取过滤条件.
    * </p>
    *
    */
    public QFilter getFilter() {
        // Returns the held filter itself, so an and() call by a caller also changes what later
        // getFilter calls return.
        return this.filter;
    }

    /**
    * <p>
    * 获取查询字段.
    * </p>
    *
    */
    public List<String> getSelectors() {
        // Holds one role field path per dimension role, in role order. Org, currency and
        // expression fields are not added.
        return this.selectors;
    }

    /**
     * Holds the same role field paths as the selectors, in a separate list instance.
     */
    public List<String> getBillRoleFields() {
        return this.billRoleFields;
    }

    /**
     * Stays 0 unless a CUSUNICODE role was processed with a nonzero value.
     */
    public Long getCusunicodeId() {
        return this.cusunicodeId;
    }
}
