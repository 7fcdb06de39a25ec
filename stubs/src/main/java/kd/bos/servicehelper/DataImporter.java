// Stand-in only (no platform counterpart): loads records from a JSON document into the in-memory
// store. The document maps an entity key to its records; a record maps fields to values, a
// reference given by the referred record's key, an entry as a list of row records, dates as
// "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss", localetext as a plain string. A record without "id" gets
// one from DB.genLongIds.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataImporter {

    private DataImporter() {
    }

    /** Saves the document's records through the store, in document order. */
    @SuppressWarnings("unchecked")
    public static void load(String json) {
        Map<String, Object> doc = (Map<String, Object>) JSON.parse(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : doc.entrySet()) {
            for (Object record : (List<Object>) e.getValue()) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(e.getKey());
                fill(obj, (Map<String, Object>) record);
                SaveServiceHelper.save(new DynamicObject[] {obj});
            }
        }
    }

    /** Same as load, reading a classpath resource. */
    public static void loadResource(String path) {
        try (InputStream in = DataImporter.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no resource " + path);
            }
            load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new IllegalStateException("cannot read " + path, ex);
        }
    }

    /** Empties the whole store. */
    public static void clear() {
        DataStore.clear();
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> record) {
        for (Map.Entry<String, Object> f : record.entrySet()) {
            if (f.getValue() instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(f.getKey());
                for (Object row : (List<Object>) f.getValue()) {
                    fill(rows.addNew(), (Map<String, Object>) row);
                }
            } else {
                obj.set(f.getKey(), f.getValue());
            }
        }
    }
}
