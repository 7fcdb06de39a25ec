// Stand-in for the platform class kd.bos.servicehelper.QueryServiceHelper: flat rows over the
// in-memory store. The columns are the selected names ("a.b.c" paths; "name alias" renames); a
// reference column holds its key; selecting an entry field gives one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String[]> columns = columns(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String[] c : columns) {
            rowType.addProperty(new DynamicProperty(c[1], "any"));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] values : rows(entityName, columns, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.set(columns.get(i)[1], values[i]);
            }
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        for (DynamicObject o : DataStore.all(entityName)) {
            if (QFilter.testAll(filters, o, Collections.emptyMap())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the platform, which sorts the result by orderBys, this stub ignores both orderBys and
     * algoKey, so rows come back in store order.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<String[]> columns = columns(selectFields);
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i)[1];
        }
        return new DataSet(new RowMeta(names), rows(entityName, columns, filters));
    }

    /** {path, column name} per selected field. */
    private static List<String[]> columns(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                columns.add(new String[] {parts[0], parts[parts.length - 1]});
            }
        }
        return columns;
    }

    private static List<Object[]> rows(String entityName, List<String[]> columns, QFilter[] filters) {
        MainEntityType type = DataStore.typeOf(entityName);
        String entryKey = null;
        for (String[] c : columns) {
            String head = c[0].split("\\.")[0];
            if (type.getProperty(head) instanceof EntryProp && c[0].contains(".")) {
                entryKey = head;
                break;
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : DataStore.all(entityName)) {
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            if (entryKey != null) {
                for (DynamicObject entryRow : o.getDynamicObjectCollection(entryKey)) {
                    Map<String, DynamicObject> b = new HashMap<>();
                    b.put(entryKey, entryRow);
                    bindings.add(b);
                }
            }
            if (bindings.isEmpty()) {
                bindings.add(Collections.emptyMap());
            }
            for (Map<String, DynamicObject> b : bindings) {
                if (!QFilter.testAll(filters, o, b)) {
                    continue;
                }
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length; i++) {
                    Object v = QFilter.resolve(o, columns.get(i)[0], b).get(0);
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    } else if (v instanceof ILocaleString) {
                        v = ((ILocaleString) v).getLocaleValue();
                    }
                    values[i] = v;
                }
                rows.add(values);
            }
        }
        return rows;
    }
}
