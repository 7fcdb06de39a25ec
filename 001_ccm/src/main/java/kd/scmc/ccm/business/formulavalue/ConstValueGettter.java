/*
 * Ignores the source bill and returns the value fixed at construction, so every bill gets the same
 * result, null included.
 */
package kd.scmc.ccm.business.formulavalue;

import kd.bos.dataentity.entity.DynamicObject;

public class ConstValueGettter implements ValueGetter
{

    private Object constValue;

    public ConstValueGettter(Object constValue)
    {
        this.constValue = constValue;
    }

    @Override
    public Object get(DynamicObject source)
    {
        return constValue;
    }

}
