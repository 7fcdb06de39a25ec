// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty:
// a named field of a simple type (text, localetext, int, long, decimal, boolean, date; "any" for
// the columns of query rows). Subclasses are references and entries.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The value a new object holds. */
    public Object getDefaultValue() {
        switch (type) {
            case "text":
                return "";
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Converts a value set on this field to the field's type. */
    public Object convert(Object v) {
        if (v == null) {
            return "text".equals(type) ? null : getDefaultValue();
        }
        switch (type) {
            case "text":
                return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
            case "localetext":
                return v instanceof ILocaleString ? v : new LocaleString(v.toString());
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "boolean":
                if (v instanceof Boolean) {
                    return v;
                }
                return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "date":
                return v instanceof Date ? v : parseDate(v.toString());
            default:
                return v;
        }
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
