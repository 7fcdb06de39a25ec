/*
 * Event arguments passed before journal building; they carry only the scheme and context.
 */
package kd.scmc.ccm.business.plugin.event;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 构建流水前事件参数
 */
public class BeforeBuildJournalArgs extends CreditPluginEventArgs {

    public BeforeBuildJournalArgs(CreditScheme scheme, CreditContext context) {
        super(scheme, context);
    }
}
