package kd.scmc.ccm.business.service.archive.overdue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;

/**
 * 逾期计算器，用于计算方案范围内所有维度的信息组合的逾期情况，逾期金额/逾期天数
 */
public interface IOverdueCalculator extends AutoCloseable{
	
	/**
	 * 计算方案范围内所有维度的信息组合的逾期情况，逾期金额/逾期天数
	 * 
	 * 逾期金额，直接生成计算语句，分组取逾期金额求和
	 * 逾期天数，直接生成计算语句，分组取到期日期的最小值
	 * 
	 * 1、方案模型，包括方案-单据策略-计算字段，以及方案涉及的组织维度（范围），客户维度（范围）等信息； 2、单据策略解析后，取出单据实体，找到需处理的计算字段，如逾期金额和逾期天数；
	 * 3、根据方案范围取出对应的单据； 4、根据单据策略，进行对应的汇总/最小值计算，如逾期金额，按照信控角色取出逾期金额汇总；而逾期天数，按到期日期取出最小值（最久远的）。
	 * 5、返回结果
	 * 
	 * @param creditSchemeInfo
	 *            信控方案
	 * @param dimensionValues
	 *            维度信息组合
	 * @return 逾期信息
	 */
	Map<DimensionValue, BigDecimal> calculate(CreditScheme creditSchemeInfo, Set<DimensionValue> dimensionValues);
	
}
