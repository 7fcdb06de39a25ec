package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 信控维度：维度id及其按分录顺序排列的角色。
 */
public class Dimension implements Serializable {

    /**
     * 0 until set.
     */
    private long id;

    /**
     * The getter returns this live list, so callers add roles to it directly.
     */
    private List<Role> roles = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Never null: the list is created with the object and has no setter.
     */
    public List<Role> getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        return "{id=" + id + ", roles=" + roles + '}';
    }
}
