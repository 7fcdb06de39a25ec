// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper: loads whole
// objects from the in-memory store (selector lists do not narrow them; the cache is the store).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DataStore.typeOf(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = select(entityName, filters);
        // With several matches, the one saved first is returned, since DataStore.all keeps
        // first-save order.
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        // An empty or null key, or a zero numeric id, reaches no record and gives null.
        return DataStore.get(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byKeys(pks, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byKeys(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : select(entityName, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    private static Map<Object, DynamicObject> byKeys(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = DataStore.get(entityName, pk);
            if (o != null) {
                map.put(o.getPkValue(), o);
            }
        }
        return map;
    }

    private static List<DynamicObject> select(String entityName, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : DataStore.all(entityName)) {
            // No entry row is bound here, so a path through an entry matches when any of its rows
            // does.
            if (QFilter.testAll(filters, o, Collections.emptyMap())) {
                list.add(o);
            }
        }
        return list;
    }
}
