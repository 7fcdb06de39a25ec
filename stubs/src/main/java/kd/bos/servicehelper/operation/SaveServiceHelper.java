// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper: stores copies of
// the objects in the in-memory store, giving new objects and entry rows their ids (DB.genLongIds).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    /** Saves the objects and returns them (the array handed in), their ids assigned. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            if (DataStore.normalizeKey(o.getDataEntityType(), o.getPkValue()) == null) {
                if (o.getDataEntityType().isTextKey()) {
                    throw new IllegalArgumentException("no key for " + o.getDataEntityType().getName());
                }
                o.set("id", DB.genLongIds(o.getDataEntityType().getName(), 1)[0]);
            }
            assignRowIds(o);
            DataStore.put(o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    private static void assignRowIds(DynamicObject o) {
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.getLong("id") == 0) {
                        row.set("id", DB.genLongIds(p.getName(), 1)[0]);
                    }
                    if (row.getInt("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                    assignRowIds(row);
                }
            }
        }
    }
}
