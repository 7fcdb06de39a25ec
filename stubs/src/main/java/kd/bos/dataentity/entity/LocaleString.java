// Stand-in for the platform class kd.bos.dataentity.entity.LocaleString: one text for every locale.
package kd.bos.dataentity.entity;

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
}
