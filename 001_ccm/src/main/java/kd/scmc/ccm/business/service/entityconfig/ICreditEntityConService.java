/*
 * Reads credit-control entity configuration for one form key or for a list of form keys.
 */
package kd.scmc.ccm.business.service.entityconfig;

import java.util.List;

import kd.scmc.ccm.business.pojo.EntityConfig;

public interface ICreditEntityConService {
    /**信控实体配置*/
    EntityConfig readConfig(String entityKey);
    /**批量读取信控实体配置*/
    List<EntityConfig> readConfigList(List<String> entityKeyList);

}
