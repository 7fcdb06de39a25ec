// Stand-in for the platform class kd.bos.entity.MainEntityType: the type of an entity (bill or base data).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, boolean textKey) {
        super(name, textKey);
    }

    /** The metadata files hold no display names: the entity key stands for it. */
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    /** A property of the header or of any entry, by name. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty prop : getProperties()) {
            if (prop instanceof EntryProp) {
                p = ((EntryProp) prop)._collectionItemPropertyType.getProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
