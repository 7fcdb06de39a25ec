// Stand-in for the platform class kd.bos.entity.property.BasedataProp: a reference to a record of
// another entity. The object holds the referred object or its key.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "ref");
        this.baseEntityId = baseEntityId;
    }

    /** Key of the referred entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
