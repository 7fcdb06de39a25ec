/*
 * Reports the available balances of credit archives under a scheme. One entry point builds,
 * through the facade, the journals a bill would produce and collects their dimension values. The
 * other loads the archives for a set of dimension values and turns each one into a
 * QueryBalanceResult with a localized message. The facade passed to the constructor does all
 * journal building and archive loading.
 */
package kd.scmc.ccm.business.balance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.journal.Journal;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 查询方案下信用档案的可用额度
 */
public class CreditBalanceQuerier {

    private CreditServiceFacade facade;

    public CreditBalanceQuerier(CreditServiceFacade facade) {
        this.facade = facade;
    }

    /**
     * 单据流水所涉及档案的可用额度
     */
    public List<QueryBalanceResult> queryBalance(CreditScheme scheme, DynamicObject bill) {
        // Journals are built with the thread's current CreditContext, not with a context derived
        // from the bill.
        List<JournalGroup> journalGroups = facade.buildJournals(scheme, CreditContext.get(), Collections.singletonList(bill));
        // The LinkedHashSet drops values shared by several journals and keeps them in first-seen
        // order. For example, two rows for one dimension value give one entry.
        Set<DimensionValue> dimensionValues = new LinkedHashSet<>();
        // A null return from buildJournals is treated as no journals, which leads to the empty
        // result below.
        if (journalGroups != null) {
            for (JournalGroup journalGroup : journalGroups) {
                for (Journal journal : journalGroup.getJournals()) {
                    dimensionValues.add(journal.getDimensionValue());
                }
            }
        }
        return queryBalance(scheme, dimensionValues);
    }

    /**
     * 维度值对应档案的可用额度
     */
    public List<QueryBalanceResult> queryBalance(CreditScheme scheme, Set<DimensionValue> dimensionValues) {
        List<QueryBalanceResult> results = new LinkedList<>();
        // Empty input returns an empty list without calling the loader.
        if (dimensionValues.isEmpty()) {
            return results;
        }
        ArchiveCollection archives = facade.loadArchives(scheme, new ArrayList<>(dimensionValues));
        // Results follow archives.values(), one per archive. A dimension value with no archive
        // produces no result, and a null collection produces none at all.
        Collection<CreditArchive> archiveList = archives == null ? Collections.emptyList() : archives.values();
        for (CreditArchive archive : archiveList) {
            QueryBalanceResult result = new QueryBalanceResult();
            result.setSchemeId(scheme.getId());
            result.setSchemeName(scheme.getName());
            result.setDimensionValue(archive.getDimensionValue().getValue());
            result.setQuota(archive.getQuota());
            result.setBalance(archive.getBalance());
            // The placeholders take the scheme name, the dimension value and the balance. The
            // balance is printed through %s, so its scale shows as stored.
            String messageTemplate = ResManager.loadKDString("信用方案【%1$s】维度值【%2$s】的可用额度为%3$s。", "CreditBalanceQuerier_0", "scmc-ccm-business");
            result.setMessage(String.format(messageTemplate, scheme.getName(), result.getDimensionValue(), archive.getBalance()));
            results.add(result);
        }
        return results;
    }
}
