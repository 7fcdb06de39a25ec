/*
 * Two values telling an operation whether to reduce or increase.
 */
package kd.scmc.ccm.common.enums;

/**
 * 扣减或恢复
 */
public enum Direction {
    REDUCE,
    INCREASE
}
