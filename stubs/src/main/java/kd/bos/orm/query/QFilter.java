// Stand-in for the platform class kd.bos.orm.query.QFilter: a condition "property compare value",
// evaluated in memory against stored objects. and/or join further filters to this one (left to
// right) and return it. A path through an entry matches when any of its rows does, unless the query
// has bound a row of that entry.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class QFilter {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether all filters hold for the object (stand-in member). */
    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> boundRows) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, boundRows)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether this filter holds for the object, entry rows bound by entry key (stand-in member). */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> boundRows) {
        boolean result = false;
        for (Object v : resolve(obj, property, boundRows)) {
            if (compare(normalize(v))) {
                result = true;
                break;
            }
        }
        for (Object[] nest : nests) {
            boolean r = ((QFilter) nest[1]).test(obj, boundRows);
            // Nested filters fold in one at a time, in the order they were added, with no
            // precedence: f.or(g).and(h) holds as (f or g) and h.
            result = "and".equals(nest[0]) ? result && r : result || r;
        }
        return result;
    }

    /**
     * The values a dotted path reads from the object: one per row where the path crosses an entry
     * whose row is not bound; a numeric literal reads as itself (stand-in member).
     */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> boundRows) {
        String[] segs = path.split("\\.");
        if (obj.getDynamicObjectType().getProperty(path) != null) {
            segs = new String[] {path};
        } else if (obj.getDynamicObjectType().getProperty(segs[0]) == null && NUMBER.matcher(path).matches()) {
            return Collections.singletonList(new BigDecimal(path));
        }
        List<Object> current = Collections.singletonList(obj);
        boolean keyed = false;
        for (int i = 0; i < segs.length && !keyed; i++) {
            List<Object> next = new ArrayList<>();
            for (Object v : current) {
                if (!(v instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                DynamicObject o = (DynamicObject) v;
                DynamicProperty p = o.getDynamicObjectType().getProperty(segs[i]);
                if (p == null) {
                    throw new IllegalArgumentException("no property " + path + " in " + obj.getDynamicObjectType().getName());
                }
                if (p instanceof EntryProp) {
                    DynamicObject bound = boundRows == null ? null : boundRows.get(segs[i]);
                    DynamicObjectCollection rows = o.getDynamicObjectCollection(segs[i]);
                    // A bound row counts only if it belongs to this object; an empty entry yields
                    // one null, so "is null" holds through it.
                    if (bound != null && bound.getParent() == o) {
                        next.add(bound);
                    } else if (rows.isEmpty()) {
                        next.add(null);
                    } else {
                        next.addAll(rows);
                    }
                } else if (p instanceof BasedataProp && (i == segs.length - 1
                        || i == segs.length - 2 && "id".equals(segs[i + 1]))) {
                    // A reference read at the last segment, or just before "id", gives the stored
                    // key without reading the referred record, and ends the walk.
                    next.add(o.getRefKey(segs[i]));
                    keyed = true;
                } else {
                    next.add(o.get(segs[i]));
                }
            }
            current = next;
        }
        return current;
    }

    /** A value as compared: objects by key, locale texts as text, numbers and booleans as decimals. */
    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "in":
                return in(v);
            default:
                break;
        }
        Object w = normalize(value);
        if (v == null || w == null) {
            return false;
        }
        int c = cmp(v, w);
        switch (cp) {
            case "=":
                return c == 0;
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    private boolean in(Object v) {
        if (v == null || value == null) {
            return false;
        }
        List<Object> candidates = new ArrayList<>();
        if (value instanceof Collection) {
            candidates.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                candidates.add(Array.get(value, i));
            }
        } else {
            candidates.add(value);
        }
        for (Object c : candidates) {
            Object w = normalize(c);
            if (w != null && cmp(v, w) == 0) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int cmp(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof String && NUMBER.matcher((String) b).matches()) {
            b = new BigDecimal((String) b);
        } else if (b instanceof BigDecimal && a instanceof String && NUMBER.matcher((String) a).matches()) {
            a = new BigDecimal((String) a);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        // Values of different classes, other than a decimal against numeric text or two dates, are
        // compared by their text.
        return a.toString().equals(b.toString()) ? 0 : a.toString().compareTo(b.toString());
    }
}
