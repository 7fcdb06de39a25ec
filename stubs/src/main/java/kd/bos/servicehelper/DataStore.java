// Stand-in only (no platform counterpart): the in-memory store behind the platform's data service
// helpers, one map per entity from primary key to a stored copy. Writes made inside a transaction
// are logged so that a rollback undoes them.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    private DataStore() {
    }

    /** The type of an entity; throws for an unknown key. */
    public static MainEntityType typeOf(String entity) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        if (t == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return t;
    }

    /** The primary key in the type the entity uses (Long or String); null for an empty key. */
    public static Object normalizeKey(DynamicObjectType type, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null || "".equals(pk)) {
            return null;
        }
        if (type.isTextKey()) {
            return pk.toString();
        }
        long id = pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
        return id == 0 ? null : id;
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        Object key = normalizeKey(typeOf(entity), pk);
        DynamicObject o = key == null ? null : table(entity).get(key);
        return o == null ? null : o.copyWithKeys();
    }

    /** Copies of all stored objects of the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> all(String entity) {
        typeOf(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            list.add(o.copyWithKeys());
        }
        return list;
    }

    /** Stores a copy of an object whose key is set. */
    public static synchronized void put(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        Object key = normalizeKey(obj.getDataEntityType(), obj.getPkValue());
        DynamicObject previous = table(entity).put(key, obj.copyWithKeys());
        TX.onWrite(() -> restore(entity, key, previous));
    }

    public static synchronized void remove(String entity, Object pk) {
        Object key = normalizeKey(typeOf(entity), pk);
        DynamicObject previous = table(entity).remove(key);
        if (previous != null) {
            TX.onWrite(() -> restore(entity, key, previous));
        }
    }

    /** Empties the whole store. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    private static synchronized void restore(String entity, Object key, DynamicObject previous) {
        if (previous == null) {
            table(entity).remove(key);
        } else {
            table(entity).put(key, previous);
        }
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }
}
