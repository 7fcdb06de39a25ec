/*
 * The base for plugin event arguments. It fixes the scheme and context at construction and has no
 * setters for them.
 */
package kd.scmc.ccm.business.plugin.event;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 信用插件事件参数：当前方案与上下文
 */
public class CreditPluginEventArgs {

    private CreditScheme scheme;
    private CreditContext context;

    public CreditPluginEventArgs(CreditScheme scheme, CreditContext context) {
        this.scheme = scheme;
        this.context = context;
    }

    public CreditScheme getScheme() {
        return scheme;
    }

    public CreditContext getContext() {
        return context;
    }
}
