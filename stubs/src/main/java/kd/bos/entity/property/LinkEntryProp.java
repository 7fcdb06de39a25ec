// Stand-in for the platform class kd.bos.entity.property.LinkEntryProp: the entry that links a
// bill to its source bills.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class LinkEntryProp extends EntryProp {

    public LinkEntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }
}
