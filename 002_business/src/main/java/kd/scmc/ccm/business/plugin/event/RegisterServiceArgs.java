/*
 * Event arguments through which a plugin can supply its own journal builder, archive loader or
 * checker. Each starts null, and any one left null falls back to the facade's default.
 */
package kd.scmc.ccm.business.plugin.event;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.service.archive.loader.IArchiveLoader;
import kd.scmc.ccm.business.service.checkexecutor.CreditChecker;
import kd.scmc.ccm.business.service.journal.builder.JournalBuilder;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 注册服务事件参数：插件注册的流水构建器、取档器与检查器，未注册（null）时由信用服务门面完成
 */
public class RegisterServiceArgs extends CreditPluginEventArgs {

    /**
     * The three services are set independently, so a plugin can replace one and keep the defaults
     * for the others.
     */
    private JournalBuilder journalBuilder;
    private IArchiveLoader archiveLoader;
    private CreditChecker checker;

    public RegisterServiceArgs(CreditScheme scheme, CreditContext context) {
        super(scheme, context);
    }

    public JournalBuilder getJournalBuilder() {
        return journalBuilder;
    }

    public void setJournalBuilder(JournalBuilder journalBuilder) {
        this.journalBuilder = journalBuilder;
    }

    public IArchiveLoader getArchiveLoader() {
        return archiveLoader;
    }

    public void setArchiveLoader(IArchiveLoader archiveLoader) {
        this.archiveLoader = archiveLoader;
    }

    public CreditChecker getChecker() {
        return checker;
    }

    public void setChecker(CreditChecker checker) {
        this.checker = checker;
    }
}
