// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: a data entity of a
// DynamicObjectType holding typed values. A reference may be set as an object or as its key;
// read, it gives the referred object, loaded from the store when only the key is held.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.DataStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p)._collectionItemPropertyType, this));
            } else {
                values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The header object of an entry row; null for a header. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /** The value of a property, or of a dotted path read through references. */
    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return read(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            DynamicProperty hp = type.getProperty(head);
            if (hp instanceof BasedataProp && "id".equals(rest)) {
                return getRefKey(head);
            }
            Object v = hp == null ? null : read(hp);
            if (v == null && hp != null) {
                return null;
            }
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).get(rest);
            }
        }
        throw new IllegalArgumentException("no property " + name + " in " + type.getName());
    }

    private Object read(DynamicProperty p) {
        Object v = values.get(p.getName());
        if (v != null && p instanceof BasedataProp && !(v instanceof DynamicObject)) {
            DynamicObject ref = DataStore.get(((BasedataProp) p).getBaseEntityId(), v);
            if (ref != null) {
                values.put(p.getName(), ref);
            }
            return ref;
        }
        return v;
    }

    /** The key a reference holds, without loading the referred object (stand-in member). */
    public Object getRefKey(String name) {
        Object v = values.get(name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        }
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
        } else if (p instanceof BasedataProp) {
            values.put(name, value instanceof DynamicObject ? value : refKey((BasedataProp) p, value));
        } else {
            values.put(name, p.convert(value));
        }
    }

    private static Object refKey(BasedataProp p, Object key) {
        if (key == null || "".equals(key) || (key instanceof Number && ((Number) key).longValue() == 0)) {
            return null;
        }
        if (key instanceof ILocaleString) {
            key = ((ILocaleString) key).getLocaleValue();
        }
        DynamicObjectType refType = EntityMetadataCache.getDataEntityType(p.getBaseEntityId());
        if (key instanceof Number) {
            return refType != null && refType.isTextKey() ? key.toString() : ((Number) key).longValue();
        }
        String text = key.toString().trim();
        return refType == null || refType.isTextKey() || !text.matches("-?\\d+") ? text : Long.valueOf(text);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    /**
     * A deep copy in which references hold only their keys and rows belong to the copy (stand-in
     * member: the store keeps and hands out such copies).
     */
    public DynamicObject copyWithKeys() {
        DynamicObject c = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String n = p.getName();
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(n);
                for (DynamicObject row : (DynamicObjectCollection) values.get(n)) {
                    rows.add(row.copyWithKeys());
                }
            } else if (p instanceof BasedataProp) {
                c.values.put(n, getRefKey(n));
            } else {
                c.values.put(n, values.get(n));
            }
        }
        return c;
    }
}
