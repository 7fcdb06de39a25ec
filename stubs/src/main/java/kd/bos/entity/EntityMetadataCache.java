// Stand-in for the platform class kd.bos.entity.EntityMetadataCache: reads the entity metadata from
// the classpath file metadata/<key>.json (field names and types) once per key.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MasterBasedataProp;

public class EntityMetadataCache {

    private static final Map<String, Optional<MainEntityType>> CACHE = new ConcurrentHashMap<>();

    /** The type of the entity, or null for an unknown key. */
    public static MainEntityType getDataEntityType(String key) {
        if (key == null) {
            return null;
        }
        return CACHE.computeIfAbsent(key, k -> Optional.ofNullable(read(k))).orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType read(String key) {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + key + ".json");
        if (in == null) {
            in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json");
        }
        if (in == null) {
            return null;
        }
        Map<String, Object> doc;
        try (InputStream s = in) {
            doc = (Map<String, Object>) JSON.parse(new String(s.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + key, e);
        }
        MainEntityType type = new MainEntityType(key, "text".equals(doc.get("pk")));
        type.addProperty(new DynamicProperty("id", type.isTextKey() ? "text" : "long"));
        addFields(type, (Map<String, Object>) doc.get("fields"));
        return type;
    }

    @SuppressWarnings("unchecked")
    private static void addFields(DynamicObjectType type, Map<String, Object> fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String name = f.getKey();
            if (f.getValue() instanceof Map) {
                Map<String, Object> entry = (Map<String, Object>) f.getValue();
                EntryType rowType = new EntryType(name);
                rowType.addProperty(new DynamicProperty("id", "long"));
                rowType.addProperty(new DynamicProperty("seq", "int"));
                addFields(rowType, (Map<String, Object>) entry.get("fields"));
                type.addProperty(Boolean.TRUE.equals(entry.get("link")) ? new LinkEntryProp(name, rowType)
                        : new EntryProp(name, rowType));
                continue;
            }
            String t = String.valueOf(f.getValue());
            int colon = t.indexOf(':');
            String ref = colon < 0 ? null : t.substring(colon + 1);
            switch (colon < 0 ? t : t.substring(0, colon)) {
                case "ref":
                    type.addProperty(new BasedataProp(name, ref));
                    break;
                case "org":
                    type.addProperty(new MainOrgProp(name, ref));
                    break;
                case "master":
                    type.addProperty(new MasterBasedataProp(name, ref));
                    break;
                case "long":
                    type.addProperty(new BigIntProp(name));
                    break;
                case "text":
                case "localetext":
                case "int":
                case "decimal":
                case "boolean":
                case "date":
                    type.addProperty(new DynamicProperty(name, t));
                    break;
                default:
                    throw new IllegalStateException("unknown field type " + t + " of " + type.getName() + "." + name);
            }
        }
    }
}
