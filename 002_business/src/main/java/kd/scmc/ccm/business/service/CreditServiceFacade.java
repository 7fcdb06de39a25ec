/*
 * The single entry point the credit code calls for schemes, entity configs, journals, archives,
 * checks, balance updates and saves. Each method hands off to one helper or service. The scheme
 * reader, entity config service and archive service are created once per facade. Journal builders,
 * journal readers, archive loaders and checkers are created on each call; the last two are chosen
 * by the scheme's quota type. CreditBalanceQuerier, for one, builds journals here and then loads
 * archives for their dimension values.
 */
package kd.scmc.ccm.business.service;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.CreditUpdateHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.business.service.archive.CreditArchiveServiceImpl;
import kd.scmc.ccm.business.service.checkexecutor.CreditChecker;
import kd.scmc.ccm.business.service.entityconfig.ICreditEntityConService;
import kd.scmc.ccm.business.service.journal.CreditJournalCreateServiceImpl;
import kd.scmc.ccm.business.service.journal.reader.JournalReader;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 信用服务门面：方案、实体配置、流水、档案、检查、余额更新与保存，均交由对应的信控服务完成
 */
public class CreditServiceFacade {

    private final SchemeReader schemeReader = new SchemeReader();
    private final ICreditEntityConService entityConService = CreditServiceFactory.doCreateCreditEntityConService();
    private final CreditArchiveServiceImpl archiveService = CreditArchiveServiceImpl.doCreate();

    public CreditServiceFacade() {
    }

    /**
     * 组织的信用方案（含全局方案）
     */
    public List<CreditScheme> getSchemes(Long orgId) {
        // Includes global schemes along with the organization's own.
        return schemeReader.getOrgSchemes(orgId);
    }

    public CreditScheme getScheme(Long schemeId) {
        return schemeReader.getScheme(schemeId);
    }

    public EntityConfig getConfig(String entityKey) {
        return entityConService.readConfig(entityKey);
    }

    /**
     * A new journal create service is made on each call, bound to the given scheme and context.
     */
    public List<JournalGroup> buildJournals(CreditScheme scheme, CreditContext context, List<DynamicObject> bills) {
        return CreditJournalCreateServiceImpl.doCreate(scheme, context).buildJournals(bills);
    }

    public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, String op, Set<Long> billIds) {
        // A new JournalReader is made on each call to load the journals saved by one operation for
        // these bills.
        return new JournalReader().loadJournals(scheme, entityKey, op, billIds);
    }

    /**
     * 加载多个更新操作保存的流水
     */
    public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, Set<String> ops, Set<Long> billIds) {
        // Groups are joined op by op in the set's iteration order. An empty op set gives an empty
        // list, and a bill saved under two ops contributes groups from both.
        List<JournalGroup> journalGroups = new LinkedList<>();
        for (String op : ops) {
            journalGroups.addAll(loadJournals(scheme, entityKey, op, billIds));
        }
        return journalGroups;
    }

    /**
     * 按方案额度类型的取档器加载档案
     */
    public ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues) {
        // The quota type string picks the loader, so schemes with different quota types can get
        // different loaders.
        String quotaType = scheme.getQuotaType().getQuotaType();
        return CreditServiceFactory.doCreateArchiveLoader(quotaType).loadArchives(scheme, dimensionValues);
    }

    /**
     * 按方案额度类型的检查器逐个流水组检查
     */
    public List<CheckResult> check(CreditScheme scheme, List<JournalGroup> journalGroups, ArchiveCollection archives) {
        // One checker serves all groups. Results come back one per group in input order, so
        // callers can pair them by index.
        CreditChecker checker = CreditServiceFactory.doCreateCreditChecker(scheme.getQuotaType().getQuotaType());
        List<CheckResult> results = new LinkedList<>();
        for (JournalGroup journalGroup : journalGroups) {
            results.add(checker.check(journalGroup, archives));
        }
        return results;
    }

    /**
     * isReverse is passed straight to the archive service, which also produces the returned
     * result.
     */
    public CheckResult updateBalance(JournalGroup journalGroup, ArchiveCollection archives, boolean isReverse) {
        return archiveService.updateBalance(journalGroup, archives, isReverse);
    }

    /**
     * Saving and deleting journals, and saving archives, all go through CreditUpdateHelper.
     */
    public void saveJournals(List<JournalGroup> journalGroups) {
        CreditUpdateHelper.saveJournals(journalGroups);
    }

    public void deleteJournals(List<JournalGroup> journalGroups) {
        CreditUpdateHelper.deleteJournals(journalGroups);
    }

    public void saveArchives(Collection<CreditArchive> archives) {
        CreditUpdateHelper.saveArchives(archives);
    }
}
