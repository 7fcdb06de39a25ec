/*
 * Holds the fixed string codes that identify each credit check item, so callers compare check
 * types against these shared constants instead of repeating literal codes.
 */
package kd.scmc.ccm.common.consts;

/**
 * 校验项编码常量
 */
public class CheckTypeNumberConst {
    public static final String CHECKTYPE_AMOUNT = "KZFW001";//信用额度
    public static final String CHECKTYPE_DAY = "KZFW002";//违约天数
    public static final String CHECKTYPE_QTY = "KZFW003";//信用数量
    public static final String CHECKTYPE_OVERDUEAMT = "KZFW006";//逾期额度
    public static final String CHECKTYPE_PRIVILEGEAMT = "KZFW010";//优先额度
    public static final String CHECKTYPE_PRIVILEGEQTY = "KZFW011";//优先数量
}
