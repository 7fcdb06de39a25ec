/*
 * Builds and caches one ValueGetter per credit element for an entity configuration. A missing
 * getter is created from the element's configured field: role elements CUSUNICODE and
 * MATERIALGROUP get lookup getters, and everything else reads the field directly.
 * registerValueGetter lets callers install their own getter, which replaces any cached one.
 */
package kd.scmc.ccm.business.formulavalue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.pojo.CreditElement;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;

public class ValueGetterManager
{
    private Map<CreditElement, ValueGetter> valueGetters = new HashMap<>();
    private EntityConfig config;

    public ValueGetterManager(EntityConfig config)
    {
        this.config = config;
    }

    public ValueGetter getValueGetter(CreditElement element)
    {
        ValueGetter valueGetter = valueGetters.get(element);
        if (valueGetter == null)
        {
            Field field = config.getField(element);
            if (field == null)
            {
                // This throws before anything is cached, so a later call for the same element
                // tries the lookup again.
                throw new KDBizException("No related field was found." + "CreditElement=" + element);
            }
            // 看看信用角色，是否需要查询
            if (CreditElement.ElementType.ROLE == element.getType())
            {
                if("CUSUNICODE".equals(element.getNumber())){
                    valueGetter = new CustomerUnicodeValueGetter(field);
                }else if("MATERIALGROUP".equals(element.getNumber())){
                    // 单据上录入的是物料，但是信用管理的是物料组，所以需要查询一下
                    valueGetter= new MaterialGroupValueGetter(field);
                }
            }
            if (valueGetter == null)
            {
                valueGetter = new BasedataValueGetter(field);
            }
            // Caching the getter also keeps the lookup getters' own per-instance caches alive
            // across calls.
            valueGetters.put(element, valueGetter);
        }
        return valueGetter;
    }

    public void registerValueGetter(CreditElement element, ValueGetter valueGetter)
    {
        valueGetters.put(element, valueGetter);
    }

}
