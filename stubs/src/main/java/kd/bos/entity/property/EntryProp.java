// Stand-in for the platform class kd.bos.entity.property.EntryProp: an entry (a collection of rows).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    /** The type of the entry's rows. */
    public EntryType _collectionItemPropertyType;

    public EntryProp(String name, EntryType itemType) {
        super(name, "entry");
        this._collectionItemPropertyType = itemType;
    }
}
