/*
 * A credit plugin that can also supply the bills to recalculate.
 */
package kd.scmc.ccm.business.recalculate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.plugin.ICreditPlugin;

/**
 * 重算插件：初始化（INIT）时加载需要重算的单据
 */
public interface IRecalculatePlugin extends ICreditPlugin {

    /**
     * Called at initialization (INIT) to get the bills that need recalculating.
     */
    List<DynamicObject> loadBills();
}
