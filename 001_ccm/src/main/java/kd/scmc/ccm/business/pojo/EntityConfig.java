/*
 * Maps the credit elements of a scheme to fields of one bill entity, and indexes role, org and
 * currency fields for direct lookup. Fields are registered through setField, which fills both the
 * element map and the matching index. The direct getters return null until a matching element has
 * been registered.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * 单据实体配置
 * </p>
 */
public class EntityConfig implements Serializable {

    private String entityKey;

    private Field orgField;

    private Field currencyField;

    /**
     * Keyed by the role element's number, which getRoleField looks up with a role type. The
     * overdue mapper throws when that lookup returns null.
     */
    private Map<String, Field> creditRolesKeyMap = new HashMap<>();

    private Map<CreditElement, Field> elementFieldRelation = new HashMap<>();

    private Set<String> selectors = new HashSet<>();

    /**
     * Sets only the key. Fields are added afterwards through setField.
     */
    public static EntityConfig doCreate(String entityKey) {
        EntityConfig entityConfig = new EntityConfig();
        entityConfig.setEntityKey(entityKey);
        return entityConfig;
    }

    public Field getRoleField(String roleType) {

        return this.creditRolesKeyMap.get(roleType);

    }

    public Map<String, Field> getCreditRolesKeyMap() {
        return creditRolesKeyMap;
    }


    public String getEntityKey() {
        return this.entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Field getOrgField() {
        return this.orgField;
    }

    public Field getCurrencyField() {
        return this.currencyField;
    }

    public Set<String> getSelectors() {
        return selectors;
    }

    public void setSelectors(Set<String> selectors) {
        this.selectors = selectors;
    }

    /**
    * <p>
    * 存放单据字段对应的授信要素匹配关系.
    * 同时按要素类型，把角色、组织和币别字段分别记录下来，方便后续取值。
    * </p>
    *
    * @param element 授信要素，可为角色、组织或币别要素。
    * @param field 单据字段。
    *
    */
    public void setField(CreditElement element, Field field) {
        // Every element goes into the general map. A second role element with the same number, or
        // any later org or currency element, replaces the earlier field in its index.
        this.elementFieldRelation.put(element, field);
        if (element.getType() == CreditElement.ElementType.ROLE) {
            this.creditRolesKeyMap.put(element.getNumber(), field);
        } else if (element.getType() == CreditElement.ElementType.ORG) {
            this.orgField = field;
        } else if (element.getType() == CreditElement.ElementType.CURRENCY) {
            this.currencyField = field;
        }
    }

    public Field getField(CreditElement element) {
        return this.elementFieldRelation.get(element);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EntityConfig{");
        sb.append("entityKey='").append(this.entityKey).append('\'');
        sb.append(", orgField=").append(this.orgField);
        sb.append(", currencyField=").append(this.currencyField);
        sb.append(", creditRolesKeyMap=").append(this.creditRolesKeyMap);
        sb.append(", elementFieldRelation=").append(this.elementFieldRelation);
        sb.append(", selectors=").append(this.selectors);
        sb.append('}');
        return sb.toString();
    }
}
