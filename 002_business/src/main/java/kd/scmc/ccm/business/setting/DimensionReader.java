package kd.scmc.ccm.business.setting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.Role;

/**
 * 读取信用维度（ccm_dimension）及其角色
 */
public class DimensionReader {

    public Dimension getDimension(Long dimensionId) {
        DynamicObject dimensionObj = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "ccm_dimension");
        Dimension dimension = new Dimension();
        dimension.setId(dimensionObj.getLong("id"));
        for (DynamicObject roleRow : dimensionObj.getDynamicObjectCollection("entry")) {
            DynamicObject roleObj = roleRow.getDynamicObject("role");
            Role role = new Role(roleObj.getString("number"));
            role.setRoleName(roleObj.getString("name"));
            role.setBasedataEntityKey(roleObj.getString("basedata.id"));
            role.setIsControled(roleObj.getBoolean("iscontroled"));
            dimension.getRoles().add(role);
        }
        return dimension;
    }
}
