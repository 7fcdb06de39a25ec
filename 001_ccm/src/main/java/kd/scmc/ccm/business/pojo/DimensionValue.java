/*
 * Holds one combination of role values for a dimension, keyed by role, together with a joined text
 * form that equality and hashing use.
 */
package kd.scmc.ccm.business.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * <p>
 * 维度值
 * </p>
 */
public class DimensionValue {
    private Dimension dimension;
    private String value;

    private Map<Role, Object> valueMap = new HashMap<>();

    public DimensionValue(Dimension dimension) {
        this.dimension = dimension;
    }

    public String getValue() {
        return this.value;
    }

    public Dimension getDimension() {
        return this.dimension;
    }

    public Map<Role, Object> getValueMap() {
        return this.valueMap;
    }

    /**
     * Rebuilds the joined value in the dimension's role order and skips roles without a value.
     * With roles [A, B], putting B=5 gives "5", and then putting A=3 gives "3-5".
     */
    public void putValue(Role role, Object roleValue) {
        this.valueMap.put(role, roleValue);

        List<String> values = new ArrayList<>();
        for (Role creditRole : this.dimension.getRoles()) {
            Object object = this.valueMap.get(creditRole);
            if (object != null) {
                values.add(object.toString());
            }
        }
        // 按维度角色顺序用“-”拼接各角色值
        this.value = String.join("-", values);
    }

    public Object getValue(Role role) {
        return this.valueMap.get(role);
    }

    public void setValues(Object[] values) {
        // Assigns values to roles by position, so values[0] goes to the first role. More values
        // than roles fails on the role lookup.
        for (int i = 0; i < values.length; i++) {
            Role creditRole = this.dimension.getRoles().get(i);
            putValue(creditRole, values[i]);
        }
    }

    public void setValue(String value) {
        setValues(value.split("-"));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.dimension == null ? 0 : this.dimension.hashCode());
        result = prime * result + (this.value == null ? 0 : this.value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof DimensionValue) {
            DimensionValue dimensionValue = (DimensionValue)obj;
            return Objects.equals(this.value, dimensionValue.value)
                && Objects.equals(this.dimension, dimensionValue.dimension);
        }
        return false;
    }

    @Override
    public String toString() {
        return "{value=" + value + '}';
    }

}
