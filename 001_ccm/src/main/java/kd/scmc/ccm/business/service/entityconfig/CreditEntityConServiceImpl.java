/*
 * Turns credit entity-config records (ccm_entityconfig) into EntityConfig objects that say which
 * fields of a form hold the organization, currency, role dimensions and selector fields.
 * readConfig serves one form key: it checks an in-memory map first, and on a miss it loads and
 * converts the record. readConfigList loads many keys at once and fails if any key has no record.
 * Both paths build objects through convertDynToObj, which reads the form's metadata so that each
 * Field is bound to that form's entity type.
 */
package kd.scmc.ccm.business.service.entityconfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.pojo.CreditElement;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;

public class CreditEntityConServiceImpl implements ICreditEntityConService{
    private static final Log logger = LogFactory.getLog(CreditEntityConServiceImpl.class);
    //表单对应的实体配置缓存
    public Map<String,EntityConfig> entityConfigCache = new HashMap<>();

    public CreditEntityConServiceImpl(){

    }

    @Override
    public EntityConfig readConfig(String entityKey){
        EntityConfig entityConfig = entityConfigCache.get(entityKey);
        if(entityConfig != null){
            return entityConfig;
        }
        // The form key is the key used to load the config record. A form with no record gives
        // null, which is not cached, so the next call loads it again.
        DynamicObject entityConfigObj = BusinessDataServiceHelper.loadSingleFromCache(entityKey, "ccm_entityconfig");
        entityConfig = entityConfigObj == null ? null : convertDynToObj(entityConfigObj);
        if(entityConfig != null){
            entityConfigCache.put(entityKey,entityConfig);
        }
        // Runs after every load, so a null config is logged too; cache hits return earlier and are
        // not logged.
        logger.info("表单：{}查询的实体配置信息如下：{}:",entityKey,entityConfig);
        return entityConfig;
    }

    @Override
    public List<EntityConfig> readConfigList(List<String> entityKeyList) {
        // The returned map's values are converted in the map's iteration order, so the result list
        // need not follow the order of entityKeyList.
        Map<Object, DynamicObject> entityConfigs = BusinessDataServiceHelper.loadFromCache(entityKeyList.toArray(new String[0]), "ccm_entityconfig");
        List<EntityConfig> configs = new ArrayList<>(16);
        entityConfigs.values()
                .forEach(billSetting -> {
                    configs.add(this.convertDynToObj(billSetting));
                });

        // Each requested key must match the number of some loaded record. The first unmatched key
        // aborts the whole call with KDBizException, even if other keys loaded.
        for (String entityKey : entityKeyList) {
            boolean isMatch = false;
            for(EntityConfig config : configs){
                if(entityKey.equals(config.getEntityKey())){
                    isMatch = true;
                    break;
                }
            }
            if(! isMatch){
                throw new KDBizException("None credit setting was found,entityKey="+entityKey);
            }
        }

        return configs;
    }

    public EntityConfig convertDynToObj(DynamicObject billSetting){
        //表单配置的标识
        String entityKey = billSetting.getString("number");
        // The record's number also serves as the form key, so the metadata and every Field below
        // are tied to that form.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
        EntityConfig config = EntityConfig.doCreate(entityKey);
        //初始化组织配置信息
        String orgKey = billSetting.getString("orgkey");
        Field orgField = createField(orgKey,dataEntityType);
        config.setField(CreditElement.ELEMENT_ORG,orgField);
        //初始化单据币别配置信息
        String currencyKey = billSetting.getString("currencykey");
        Field currencyField = createField(currencyKey,dataEntityType);
        config.setField(CreditElement.ELEMENT_CURRENCY,currencyField);
        //构建角色
        DynamicObjectCollection dimensionEntry = billSetting.getDynamicObjectCollection("dimensions");
        if (!dimensionEntry.isEmpty()) {
            for (DynamicObject dimSettingRow : dimensionEntry) {
                DynamicObject role = dimSettingRow.getDynamicObject("role");
                //为空直接跳过
                if(role==null){
                    continue;
                }
                String roleKey = dimSettingRow.getString("rolekey");
                Field roleField = createField(roleKey,dataEntityType);
                // The element is identified by the role's number in upper case; for example, role
                // number cust becomes CUST.
                CreditElement element = new CreditElement(CreditElement.ElementType.ROLE, role.getString("number").toUpperCase());
                config.setField(element, roleField);
            }
        }
        //构建选择过滤单据字段
        DynamicObjectCollection selectorsEntry = billSetting.getDynamicObjectCollection("selectors");
        if(selectorsEntry.isEmpty()){
            // An empty entry yields the shared immutable empty set rather than a new set.
            config.setSelectors(Collections.EMPTY_SET);
        }else{
            // Duplicate field values across rows collapse into one entry.
            Set<String> selectors = selectorsEntry.stream()
                    .map(row -> row.getString("field"))
                    .collect(Collectors.toSet());
            config.setSelectors(selectors);
        }
        return config;
    }

    private Field createField(String key,MainEntityType dataEntityType) {
        return new Field(key, dataEntityType);
    }


}
