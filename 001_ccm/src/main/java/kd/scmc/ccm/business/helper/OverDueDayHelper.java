package kd.scmc.ccm.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;

public class OverDueDayHelper {
	/**
	 * Per-thread cache keyed by scheme and dimension value, so it relies on their equals and
	 * hashCode; a credit check clears it when it ends.
	 */
	private static final ThreadLocal<Map<CreditScheme,Map<DimensionValue,String>>> DETAILBILLNOHOLDER = new ThreadLocal<>();
	
	/**
	 * 取出缓存的逾期账期单据
	 * @param scheme 方案
	 * @param diemnsionValue 维度值
	 * @return 单据号，未缓存时返回空串
	 */
	public static String getOverdueDayDetailBillno(CreditScheme scheme,DimensionValue diemnsionValue) {
		// Returns an empty string, never null, both when nothing is cached and when no thread map
		// exists.
		Map<CreditScheme, Map<DimensionValue, String>> map = DETAILBILLNOHOLDER.get();
		if(map == null) {
			return "";
		}
		Map<DimensionValue, String> dimensionBillNos = map.get(scheme);
		if(dimensionBillNos == null) {
			return "";
		}
		return dimensionBillNos.getOrDefault(diemnsionValue,"");
	}
	
	/**
	 * 缓存方案、维度值下的逾期账期来源单据
	 * @param scheme 方案
	 * @param diemnsionValue 维度值
	 * @param billNo  单据号
	 */
	public static void cacheOverdueDayDetailBillno(CreditScheme scheme,DimensionValue diemnsionValue,String billNo) {
		Map<CreditScheme, Map<DimensionValue, String>> map = DETAILBILLNOHOLDER.get();
		if(map == null) {
			map = new HashMap<>(3);
			DETAILBILLNOHOLDER.set(map);
		}
		Map<DimensionValue, String> dimensionBillNos = map.get(scheme);
		if(dimensionBillNos == null) {
			dimensionBillNos = new HashMap<>(10);
			map.put(scheme, dimensionBillNos);
		}
		// A later call for the same scheme and value overwrites the earlier bill number.
		dimensionBillNos.put(diemnsionValue, billNo);
	}

	/**
	 * 清除当前线程缓存的逾期账期单据
	 */
	public static void clear() {
		DETAILBILLNOHOLDER.remove();
	}
}
