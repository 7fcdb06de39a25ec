/*
 * Builds the DimensionValue of a bill under one credit scheme. For each role of the scheme's
 * dimension it reads the bill value through the bill strategy's getter for that role's element,
 * then normalises the value to a master-data id where the basedata has one. The strategy is fixed
 * at construction from the context's entity key, so one instance serves bills of a single entity.
 */
package kd.scmc.ccm.business.formulavalue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.helper.MetaDataHelper;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.common.util.CreditContext;

public class DimensionValueGetter implements RoleValueGetter
{

    private CreditScheme scheme;
    private BillStrategy billStrategy;
    private List<Role> roles;

    public DimensionValueGetter(CreditScheme scheme, CreditContext context)
    {
        this.scheme = scheme;
        this.billStrategy = scheme.getBillStrategy(context.getEntityKey());
        this.roles = scheme.getDimension().getRoles();
    }

    @Override
    public Object get(DynamicObject source)
    {
        // A new DimensionValue is built on each call, so nothing carries over between bills.
        DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
        for (Role role : roles)
        {
            ValueGetter valueGetter = billStrategy.getValueGetter(role.getElement());
            Object value = valueGetter.get(source);
            // 主数据id字段
            DynamicProperty property = null;
            // 输入项对应的基础资料
            DynamicObject roleTypeF7 = null;
            // Object case: when masterid is a master basedata property, the referenced master
            // object replaces the value, and its own masterid property decides what is stored.
            if(value instanceof  DynamicObject){
                property = ((DynamicObject) value).getDynamicObjectType().getProperty("masterid");
                // masterid 指向主数据时，改取主数据对象
                if(property instanceof  MasterBasedataProp){
                    value=((DynamicObject) value).getDynamicObject("masterid");
                    property = ((DynamicObject) value).getDynamicObjectType().getProperty("masterid");
                 }
                roleTypeF7=(DynamicObject)value;
            }else{
                // Raw value case: the dimension's mapper gives the basedata key for the role type,
                // and a masterid property on that entity means the value is an id to query.
                String roleType = role.getRoleType();
                // 查询一下，角色类型对应的 实体标识
                DimensionEntryFieldMapper mapper=new DimensionEntryFieldMapper(scheme.getDimension().getId());
                String baseDataKey = mapper.getBaseDataKey(roleType);
                property= MetaDataHelper.getProperty(baseDataKey,"masterid");
                // 如果作为了主数据
                if(property!=null){
                    // 根据id去查询基本资料，拿到主数据
                    QFilter filter=new QFilter("id","=",value);
                    roleTypeF7=QueryServiceHelper.queryOne(baseDataKey, "id,masterid", new QFilter[] {filter});
                }
            }
            // The resolved object's masterid is stored when it has that property and its id when
            // it lacks one. With no object, the raw value is stored, so a plain id whose basedata
            // has no masterid is kept as is.
            dimensionValue.putValue(role, roleTypeF7==null?value:roleTypeF7.getLong(property==null?"id":"masterid"));
        }

        return dimensionValue;
    }

}
