/*
 * Wraps an ordered list of parts, so two keys with equal parts in the same order are equal and
 * hash alike. For example, (1, "a") equals (1, "a") but not ("a", 1).
 */
package kd.scmc.ccm.business.pojo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 组合键：按加入顺序比较各部分，用作 Map 的键。
 */
public class CompositeKey {

    private final List<Object> keys = new ArrayList<>();

    public CompositeKey(Object... keys) {
        this.keys.addAll(Arrays.asList(keys));
    }

    /**
     * This changes the hash, so a key already stored in a HashMap must not get new parts, or
     * lookups on it miss.
     */
    public void addKey(Object key) {
        this.keys.add(key);
    }

    @Override
    public int hashCode() {
        return keys.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CompositeKey && keys.equals(((CompositeKey) obj).keys);
    }

    @Override
    public String toString() {
        return keys.toString();
    }
}
