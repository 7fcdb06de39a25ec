/*
 * Checks a list of credit schemes before they are used and stops at the first problem by throwing
 * a KDBizException with a localized message. Each scheme's business state is checked first. Then,
 * for each of its bill strategies, every role of its dimension must have a mapped field in that
 * strategy's entity config. Because of this order, a scheme that is being recalculated fails with
 * the recalculation message even if its field mappings are also incomplete.
 */
package kd.scmc.ccm.business.helper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.Role;

/**
 * 信用方案验证工具类
 * 
 */
public class CreditSchemeValidatorHelper {

	/**
	 * 验证信用方案
	 * 
	 * @param usefulSchemeList 待验证的信用方案
	 */
	public static void validate(List<CreditScheme> usefulSchemeList) {

		// Schemes are checked in list order, and the first exception ends the stream, so later
		// schemes are not checked at all; an empty list passes without error.
		usefulSchemeList.stream().forEach(scheme -> validate(scheme));
	}

	private static void validate(CreditScheme scheme) {

		// 验证方案状态
		checkSchemeBizState(scheme);

		// 验证业务配置，不合法的配置会抛异常
		checkSetting(scheme);

	}

	/**
	 * 验证信管配置
	 */
	private static void checkSetting(CreditScheme scheme) {
		Dimension dimension = scheme.getDimension();
		List<Role> roles = dimension.getRoles();

		// 获取信用方案的业务设置
		List<BillStrategy> billStrategies = scheme.getBillStrategies();

		// 遍历业务设置
		for (BillStrategy billStrategy : billStrategies) {
			// 业务设置中的单据配置
			EntityConfig config = billStrategy.getConfig();
			// 遍历维度角色和单据角色进行匹配
			for (Role role : roles) {
				// 验证单据角色是否有配置
				Field roleField = config.getRoleField(role.getRoleType());
				// A null field for any role of the dimension fails the whole scheme. The two
				// message placeholders are filled with the entity's display name, read from
				// metadata by its entity key, and with the role name.
				if (roleField == null) {
					String entityKey = config.getEntityKey();
					MainEntityType dataEntityType = MetadataServiceHelper
							.getDataEntityType(entityKey);
					String entityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
					// 信用管理：没有配置 %1$s%2$s字段映射，请前往单据注册界面进行配置。
					String tipMsg = String.format(ResManager
							.loadKDString("信用管理：没有配置 %1$s%2$s字段映射，请前往单据注册界面进行配置。",
									"CreditSchemeValidatorHelper_0", "scmc-ccm", new Object[0]),
							entityDisplayName, role.getRoleName());
					throw new KDBizException(tipMsg);
				}
			}

		}
	}

	/**
	 * 验证信用方案状态
	 */
	private static void checkSchemeBizState(CreditScheme scheme) {
		// Only the state "initing" is rejected; any other value, including null, passes, because
		// equals is called on the constant.
		String bizstate = scheme.getBizstate();
		String name = scheme.getName();
		// 重算中的方案不可用
		if ("initing".equals(bizstate)) {
			// 信用管理：信用方案%s正在重算中，请稍后再试。
			String tipMsg = String.format(
					ResManager.loadKDString("信用管理：信用方案%s正在重算中，请稍后再试。",
							"CreditSchemeValidatorHelper_1", "scmc-ccm", new Object[0]),
					name);
			throw new KDBizException(tipMsg);
		}

	}

}
