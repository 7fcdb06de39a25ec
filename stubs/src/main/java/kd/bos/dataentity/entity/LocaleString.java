// Stand-in for the platform class kd.bos.dataentity.entity.LocaleString: one text for every locale.
package kd.bos.dataentity.entity;

import java.util.Objects;

public class LocaleString implements ILocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ILocaleString && Objects.equals(value, ((ILocaleString) o).getLocaleValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
