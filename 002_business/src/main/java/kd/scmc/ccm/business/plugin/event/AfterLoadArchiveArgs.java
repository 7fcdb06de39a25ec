/*
 * Event arguments passed after archives are loaded; they carry only the scheme and context.
 */
package kd.scmc.ccm.business.plugin.event;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 加载档案后事件参数
 */
public class AfterLoadArchiveArgs extends CreditPluginEventArgs {

    public AfterLoadArchiveArgs(CreditScheme scheme, CreditContext context) {
        super(scheme, context);
    }
}
