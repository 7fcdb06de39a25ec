/*
 * Default role getter: returns whatever the configured field holds on the bill, a basedata object
 * or a raw id, unchanged. ValueGetterManager falls back to it.
 */
package kd.scmc.ccm.business.formulavalue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.Field;

public class BasedataValueGetter implements RoleValueGetter
{
    protected Field field;

    public BasedataValueGetter(Field field)
    {
        this.field = field;
    }
    @Override
    public Object get(DynamicObject source)
    {
        return field.getValue(source);
    }
}
