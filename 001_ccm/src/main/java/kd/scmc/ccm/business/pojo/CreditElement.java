/*
 * Defines an immutable credit element that is identified by both its type and its number. The same
 * number under two different types therefore gives two distinct elements.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.util.Objects;

/**
 * 授信要素：角色、组织、币别或额度类型，按类型和编码区分。
 */
public class CreditElement implements Serializable {

    public enum ElementType {
        ROLE, ORG, CURRENCY, QUOTATYPE
    }

    /**
     * Shared constants for the org and currency elements. Because equality is by value, new
     * CreditElement(ORG, "ORG") equals ELEMENT_ORG.
     */
    public static final CreditElement ELEMENT_ORG = new CreditElement(ElementType.ORG, "ORG");

    public static final CreditElement ELEMENT_CURRENCY = new CreditElement(ElementType.CURRENCY, "CURRENCY");

    private final ElementType type;

    private final String number;

    public CreditElement(ElementType type, String number) {
        this.type = type;
        this.number = number;
    }

    public ElementType getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, number);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CreditElement)) {
            return false;
        }
        CreditElement other = (CreditElement) obj;
        // Enum values compare by identity. number may be null, and two null numbers count as
        // equal.
        return type == other.type && Objects.equals(number, other.number);
    }

    @Override
    public String toString() {
        return "{type=" + type + ", number='" + number + "'}";
    }
}
