// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType:
// a named type with its properties in order. The key property "id" is long unless textKey.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final boolean textKey;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, false);
    }

    public DynamicObjectType(String name, boolean textKey) {
        this.name = name;
        this.textKey = textKey;
    }

    public String getName() {
        return name;
    }

    /** Whether the primary key "id" is a string (otherwise a long). */
    public boolean isTextKey() {
        return textKey;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** This type's own property of that name, or null. */
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(properties.values());
        return c;
    }
}
