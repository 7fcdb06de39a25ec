/*
 * The hooks that a bill's credit processing calls on a plugin: init with the scheme and context,
 * registerService, and events before and after journal building and after archive loading. Only
 * init and getRequiredFields must be implemented; the other hooks do nothing by default.
 */
package kd.scmc.ccm.business.plugin;

import java.util.List;

import kd.scmc.ccm.business.plugin.event.AfterBuildJournalArgs;
import kd.scmc.ccm.business.plugin.event.AfterLoadArchiveArgs;
import kd.scmc.ccm.business.plugin.event.BeforeBuildJournalArgs;
import kd.scmc.ccm.business.plugin.event.RegisterServiceArgs;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 单据信用插件：可注册自己的流水构建器、取档器与检查器，未注册的由信用服务门面完成
 */
public interface ICreditPlugin {

    void init(CreditScheme scheme, CreditContext context);

    default void registerService(RegisterServiceArgs args) {
    }

    default void beforeBuildJournal(BeforeBuildJournalArgs args) {
    }

    default void afterBuildJournal(AfterBuildJournalArgs args) {
    }

    default void afterLoadArchive(AfterLoadArchiveArgs args) {
    }

    /**
     * 单据需要加载的字段
     */
    List<String> getRequiredFields(String entityKey);
}
