/*
 * Builds, from one ccm_dimension record, the key names that its role entry rows map to. The row at
 * index n, counting from zero, gets the field key role n, the role-type key roletype n and the
 * filter key role n followed by _s. Either constructor fills all maps once through init, and the
 * getters only read them afterwards. Some maps are keyed by role number and others by the
 * generated field key, so each getter needs the matching kind of key. The maps are LinkedHashMaps,
 * so the key lists come back in entry order.
 */
package kd.scmc.ccm.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 维度分录实体字段关联信息
 * 
 */
public class DimensionEntryFieldMapper {

	/** 角色和角色字段key关联map */
	private Map<String, String> roleFieldKeyMap;

	/** 角色和角色类型分录字段key关联map */
	private Map<String, String> roleFieldTypeKeyMap;

	/**
	 * Role numbers in entry order. A role that appears twice in the entry is listed twice here,
	 * but in the maps keyed by role number only its last row is kept.
	 */
	private List<String> roleNumbers;
	/** 角色和角色名称关系map */
	private Map<String, LocaleString> roleDisplayNameMap;

	/** 角色类型关联基础数据字段key关系 */
	private Map<String, String> baseDataKeyMap;

	/** 角色关联基础数据字段key */
	private Map<String, String> roleTypeBaseDataKeyMap;

	/** 角色与角色字段过滤条件key关系 */
	private Map<String, String> roleFilterKeyMap;
	
	/** 角色字段与基础数据字段关系 */
	private  Map<String, String> roleFieldBaeDateKeyMap;

	/**
	 * 
	 * @param dimensionId 维度id，每次都会从缓存加载维度
	 */
	public DimensionEntryFieldMapper(Object dimensionId) {

		// The dimension is loaded through the business data cache each time this constructor runs.
		DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId,
				"ccm_dimension");
		init(dimension);
	}

	public DimensionEntryFieldMapper(DynamicObject dimension) {

		init(dimension);
	}

	private void init(DynamicObject dimension) {

		// Example: for a dimension whose rows hold roles A then B, A gets role0, roletype0 and
		// role0_s, and B gets role1, roletype1 and role1_s.
		DynamicObjectCollection rolesEntry = dimension.getDynamicObjectCollection("entry");
		roleFieldKeyMap = new LinkedHashMap<>(rolesEntry.size());
		roleDisplayNameMap = new LinkedHashMap<>(rolesEntry.size());
		roleFieldTypeKeyMap = new LinkedHashMap<>(rolesEntry.size());
		baseDataKeyMap = new LinkedHashMap<>(rolesEntry.size());
		roleTypeBaseDataKeyMap = new LinkedHashMap<>(rolesEntry.size());
		roleNumbers = new ArrayList<>(rolesEntry.size());
		roleFilterKeyMap = new LinkedHashMap<>(rolesEntry.size());
		roleFieldBaeDateKeyMap =new LinkedHashMap<>(rolesEntry.size());
		// The role's basedata.id is stored under three keys: the role number, the roletype key and
		// the role field key. This lets getBaseDataKey and getFieldBaseDataKey answer for each
		// kind of key.
		for (int i = 0; i < rolesEntry.size(); i++) {
			DynamicObject roleRow = rolesEntry.get(i);
			// Each row's role is read without a null check, so every row must reference a role.
			DynamicObject roleObj = roleRow.getDynamicObject("role");
			String roleNumber = roleObj.getString("number");

			// 角色标识
			roleNumbers.add(roleNumber);
			// 角色类型字段标识key，按分录序号拼接，如：roletype0
			roleFieldTypeKeyMap.put(roleNumber, "roletype" + i);
			// 角色显示名称key
			roleDisplayNameMap.put("role" + i, new LocaleString(roleObj.getString("name")));
			// 角色类型关联基础数据标识key
			baseDataKeyMap.put("roletype" + i, roleObj.getString("basedata.id"));
			// 角色字段关联基础数据标识key
			roleFieldBaeDateKeyMap.put("role" + i, roleObj.getString("basedata.id"));
			// 角色字段标识key
			roleFieldKeyMap.put(roleNumber, "role" + i);
			// 角色字段过滤条件标识key
			roleFilterKeyMap.put(roleNumber, "role" + i + "_s");
			// 角色类型关联基础数据标识key
			roleTypeBaseDataKeyMap.put(roleNumber, roleObj.getString("basedata.id"));

		}

	}

	/**
	 * @return 角色字段key,如：role0,role1
	 */
	public List<String> getRoleFieldKeys() {

		// Returns a new list on each call, so callers can change it without affecting the mapper.
		return new ArrayList<>(roleFieldKeyMap.values());

	}

	/**
	 * @return 角色类型字段key,如：roletype0,roletype1
	 */
	public List<String> getFieldTypeKeys() {

		return new ArrayList<>(roleFieldTypeKeyMap.values());
	}

	public List<String> getRoleNumbers() {

		// Unlike the key getters, this returns the internal list itself rather than a copy.
		return roleNumbers;
	}

	public LocaleString getRoleDisplayName(String roleFieldKey) {

		// The map is keyed by role field key, such as role0, not by role number; an unknown key
		// gives null.
		return roleDisplayNameMap.get(roleFieldKey);
	}

	/**
	 * @param roleFieldTypeKey
	 *            角色标识或维度角色分录上的角色类型字段的key(如:roletype1)
	 * @return 维度角色分录上角色类型映射的基础数据字段key（如：customer）
	 */
	public String getBaseDataKey(String roleFieldTypeKey) {
		// 角色标识
		String baseDataKey = roleTypeBaseDataKeyMap.get(roleFieldTypeKey);
		// 角色类型字段标识
		if (baseDataKey == null) {
			// Falls back to the map keyed by roletype, so both a role number and a key such as
			// roletype1 resolve; returns null when neither map has the key.
			baseDataKey = baseDataKeyMap.get(roleFieldTypeKey);
		}
		return baseDataKey;
	}
	
	/**
	 * 得到角色字段key对应的基础数据标识key
	 * @param roleFieldKey 角色字段key，如：role0
	 * @return 基础数据标识key
	 */
	public String getFieldBaseDataKey(String roleFieldKey) {
		// Expects a role field key such as role0; passing a role number returns null.
		return roleFieldBaeDateKeyMap.get(roleFieldKey);
	}

	/**
	 * @param roleType
	 * @return 角色类型字段Key 如：roletype0
	 */
	public String getFieldTypeKey(String roleType) {
	
		// Although the parameter is named roleType, the map is keyed by role number; for example,
		// the first row's role number gives roletype0.
		return roleFieldTypeKeyMap.get(roleType);
	}

	/**
	 * @param roleType
	 * @return 角色字段key 如：role0
	 */
	public String getRoleFieldKey(String roleType) {

		// Keyed by role number, like the roletype lookup above; the first row's role number gives
		// role0.
		return roleFieldKeyMap.get(roleType);
	}

	/**
	 * @param roleType
	 * @return 返回角色字段过滤字段
	 */
	public String getRoleFilterKey(String roleType) {

		// Keyed by role number; the first row's role number gives role0_s, and an unknown number
		// gives null.
		return roleFilterKeyMap.get(roleType);
	}

}
