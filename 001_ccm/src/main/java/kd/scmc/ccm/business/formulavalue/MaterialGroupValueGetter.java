/*
 * Maps a material on the bill to its material group, because credit is kept per group while bills
 * carry materials. Lookups go to bd_materialgroupdetail and are cached per material id in this
 * instance. Values that are not bd_material objects are returned unchanged.
 */
package kd.scmc.ccm.business.formulavalue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.pojo.Field;

public class MaterialGroupValueGetter implements RoleValueGetter
{
    private Map<Object, Object> materialGroupCache=new HashMap<>(100);
    private Field field;

    public MaterialGroupValueGetter(Field field)
    {
        this.field = field;
    }
    @Override
    public Object get(DynamicObject source){
        Object value = field.getValue(source);
        if(value instanceof DynamicObject){
            String name = (((DynamicObject) value).getDynamicObjectType()).getName();
            // 获取物料的物料分组
            if("bd_material".equals(name)){
                Object materialId = ((DynamicObject) value).getPkValue();
                Object groupId = materialGroupCache.get(materialId);
                // A missing entry and a cached miss both read as null here, so a material without
                // a group is queried again on each call.
                if(groupId==null){
                    QFilter[] filters= {new QFilter("material","=",materialId)};
                    DynamicObject materialGroupInfo= QueryServiceHelper.queryOne("bd_materialgroupdetail", "group,material", filters);
                    if(materialGroupInfo!=null){
                        // 可能是bigint 类型，而不是对象类型
                        groupId=materialGroupInfo.get("group");
                    }
                    materialGroupCache.put(materialId,groupId);
                }
                return groupId;
            }
        }
        return value;
    }
}
