/*
 * Creates credit and recalculation plugins from a strategy's plugin class name. A blank name gives
 * DefaultCreditPlugin, and any other name is loaded by reflection.
 */
package kd.scmc.ccm.business.plugin;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.recalculate.IRecalculatePlugin;

/**
 * 按单据策略的插件名称创建插件，未指定名称时使用默认插件
 */
public class PluginFactory {

    public static ICreditPlugin getCreditPlugin(String pluginType, String pluginName) {
        return createPlugin(pluginName, ICreditPlugin.class);
    }

    public static IRecalculatePlugin getRecalculatePlugin(String pluginType, String pluginName) {
        return createPlugin(pluginName, IRecalculatePlugin.class);
    }

    private static <T extends ICreditPlugin> T createPlugin(String pluginName, Class<T> pluginClass) {
        // DefaultCreditPlugin implements IRecalculatePlugin, so the cast works for both requested
        // types.
        if (StringUtils.isBlank(pluginName)) {
            return pluginClass.cast(new DefaultCreditPlugin());
        }
        try {
            // The named class needs a no-argument constructor that can be called from here. A
            // missing class, a constructor that throws, or a class that does not implement the
            // requested type all become a KDBizException naming the plugin.
            return pluginClass.cast(Class.forName(pluginName).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("Credit plugin can not be created,pluginName=" + pluginName);
        }
    }
}
