// Stand-in for the platform class kd.bos.entity.property.BigIntProp: a long field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntProp extends DynamicProperty {

    public BigIntProp(String name) {
        super(name, "long");
    }
}
