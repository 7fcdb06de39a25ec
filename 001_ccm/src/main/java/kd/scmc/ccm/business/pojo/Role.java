/*
 * Describes one role of a credit dimension by its type string, together with a display name, a
 * controlled flag, the key of its basedata entity, and a CreditElement of kind ROLE built from the
 * type on first use. Equality and hashing rest on the role type alone. That lets Role serve as a
 * map key where separate instances of the same type must match.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.util.Objects;

/**
 * 信控角色对象
 */
public class Role  implements Serializable {

    /**
     * The only value used by equals and hashCode; changing it on a role already stored in a hash
     * map or set makes that role unreachable there.
     */
    private String roleType; // 角色类型
    private String roleName;
    /**
     * Defaults to false until setIsControled is called.
     */
    private boolean isControled;
    private String basedataEntityKey;
    /**
     * Built lazily from roleType; a value given through setElement replaces it and is not checked
     * against roleType.
     */
    private CreditElement element;

    public Role(String roleType) {
        this.roleType = roleType;
    }

    /**
     * Uses roleType as it stands at the first call. Changing roleType afterwards does not rebuild
     * an element that already exists.
     */
    public CreditElement getElement() {
        if(element == null) {
            element = new CreditElement(CreditElement.ElementType.ROLE, roleType);
        }
        return element;
    }

    public void setElement(CreditElement element) {
        this.element = element;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public boolean getIsControled() {
        return isControled;
    }

    public void setIsControled(boolean controled) {
        isControled = controled;
    }

    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public String getBasedataEntityKey() {
        return basedataEntityKey;
    }

    public void setBasedataEntityKey(String basedataEntityKey) {
        this.basedataEntityKey = basedataEntityKey;
    }

    /**
     * Roles are equal by role type, so a dimension value keyed by one reading of a dimension is
     * found by the roles of another.
     */
    @Override
    public boolean equals(Object obj) {
        // Name, controlled flag, entity key and element are ignored, so two roles with the same
        // type and different names are equal.
        return obj instanceof Role && Objects.equals(roleType, ((Role) obj).roleType);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only roleType, and gives 0 when roleType is null.
        return Objects.hashCode(roleType);
    }

    @Override
    public String toString() {
        return "{" +
                "roleType='" + roleType + '\'' +
                ", roleName='" + roleName + '\'' +
                ", isControled=" + isControled +
                '}';
    }

    public static void main(String[] args) {
        String.format("bill entitykey: %1$s ，billno: %2$s create journal have deleted.", "sample_user_a", "sample_user_b");
        System.out.println();

    }
}
