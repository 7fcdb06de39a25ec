/*
 * Narrows a scheme's dimension values to those that are under control, based on control status
 * records. If any role of the scheme's dimension is itself controlled, every value is returned
 * unchanged. Otherwise the ids held by each value's roles, except CUSUNICODE roles, are collected.
 * The ccm_controlstatus rows with status 1 for those ids are then loaded in one query and grouped
 * by base data type. A value is kept only when, for each checked role, its id is in the group for
 * that role's base data entity.
 */
package kd.scmc.ccm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Role;

public class DimensionValueControlledHelper {

	public static  List<DimensionValue> getControlledDimensionValues(CreditScheme scheme, List<DimensionValue> dimensionValues) {
		List<Role> roles = scheme.getDimension().getRoles();
		//判断方案维度是否包含有一个管控角色
		for(Role role : roles){
			if(role.getIsControled()){  //包含管控角色，管控组控制，直接返回维度值列表
				// Returns a copy, so the caller's list is not shared with the result.
				return new ArrayList<>(dimensionValues);
			}
		}
		List<Long> roleValueIdList = new LinkedList<>();
		for (DimensionValue dimensionValue : dimensionValues) {
			for (Role role : roles) {
				String roleType = role.getRoleType();
				// CUSUNICODE roles take no part in the control lookup, and neither do controlled
				// roles.
				if ("CUSUNICODE".equals(roleType) || role.getIsControled()) {
					continue;
				}
				Object roleValue = dimensionValue.getValue(role);
				if (roleValue == null) {
                    throw new KDBizException(ResManager.loadKDString("信用管理单据注册%s字段取不到值，请检查单据注册配置。",
                            "DimensionValueControlledHelper_0", "scmc-ccm", new Object[] { role.getRoleName() }));
				}
				// Role values are parsed from their string form, so a value that is not numeric
				// raises NumberFormatException.
				roleValueIdList.add(Long.valueOf(String.valueOf(roleValue)));
			}
		}
		//判断是否管控维度角色
		//方案维度不包含管控维度，再看角色的维度是否包含管控维度
		DynamicObjectCollection controledStatusList = QueryServiceHelper.query("ccm_controlstatus",
				"role.basedata,rolevalueid",
				new QFilter[] { new QFilter("rolevalueid", "in", roleValueIdList),
						new QFilter("controlstatus", "=", "1") });
		// Grouping by role.basedata means an id counts as controlled only for the base data type
		// it was recorded under. Rows with a blank type are dropped, and so are null rows.
		Map<String, Set<Long>> controlRoleIdMap = new HashMap<>(16);
		for (DynamicObject cs : controledStatusList) {
			if (cs == null) {
				continue;
			}
			String roleBaseType = cs.getString("role.basedata");
			Long roleValueID = cs.getLong("rolevalueid");
			// The first row of a base data type creates its set; later rows of that type add their
			// ids to it.
			if (!StringUtils.isBlank(roleBaseType) && controlRoleIdMap.get(roleBaseType) != null) {
				controlRoleIdMap.get(roleBaseType).add(roleValueID);
			} else if (!StringUtils.isBlank(roleBaseType) && controlRoleIdMap.get(roleBaseType) == null) {
				Set<Long> controledRoleIds = new HashSet<>(16);
				controledRoleIds.add(roleValueID);
				controlRoleIdMap.put(roleBaseType, controledRoleIds);
			}
		}
		List<DimensionValue> controlledDimensionValues = new ArrayList<>(dimensionValues.size());

		// 按管控状态过滤
		for (DimensionValue dimensionValue : dimensionValues) {

			// 判断是否是受管控的维度值
			boolean isControled = true;
			// A value starts as controlled. The first checked role whose id is not in its type's
			// set, or whose type has no controlled ids at all, marks the value as not controlled
			// and ends the loop. A value whose roles are all skipped is kept.
			for (Role role : roles) {
				String roleType = role.getRoleType();
				String bdKey = role.getBasedataEntityKey();
				if ("CUSUNICODE".equals(roleType) || role.getIsControled()) {
					continue;
				}
				Object roleValue = dimensionValue.getValue(role);
				if (roleValue == null) {
					throw new KDBizException(ResManager.loadKDString("单据注册：%s配置有误，请检查。", "DimensionValueControlledHelper_1",
							"scmc-ccm", new Object[] { role.getRoleName() }));
				}
				// The set is looked up by the role's base data entity key, so that key must match
				// the role.basedata strings returned by the query.
				Set<Long> roleControledRoleIds = controlRoleIdMap.get(bdKey);

				if (roleControledRoleIds != null) {
					// Long values are checked directly and other values through their string form;
					// for example, a String "1001" matches a stored id 1001.
					if (roleValue instanceof Long) {
						isControled = roleControledRoleIds.contains((Long) roleValue);
					} else {
						isControled = roleControledRoleIds.contains(Long.valueOf(roleValue.toString()));
					}
				} else {
					isControled = false;
				}
				if (!isControled) {
					break;
				}
			}

			// 保留受管控的维度值
			if (isControled) {
				controlledDimensionValues.add(dimensionValue);

			}

		}

		// Kept values stay in their input order.
		return controlledDimensionValues;
	}

}
