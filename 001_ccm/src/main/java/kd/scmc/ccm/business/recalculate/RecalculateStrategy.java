/*
 * Implementations supply both values; the interface holds no state and no defaults.
 */
package kd.scmc.ccm.business.recalculate;

/**
 * 重算策略：指定重算时使用的插件类型与插件名称
 */
public interface RecalculateStrategy {

    String getPluginType();

    String getPluginName();
}
