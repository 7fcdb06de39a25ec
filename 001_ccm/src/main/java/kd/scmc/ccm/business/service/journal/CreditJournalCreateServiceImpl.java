/*
 * Builds or reloads credit journals for one credit scheme and one context, which supplies the form
 * key. buildJournals picks a builder from the scheme's quota type and generates journal groups
 * from bills. loadJournals reads journals that are already stored, for an operation and a set of
 * bill ids, through JournalReader. Both run inside an audit scope and finish by recording in the
 * credit log, under the scheme's number, either the groups or a no-match message.
 */
package kd.scmc.ccm.business.service.journal;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.Journal;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;
import kd.scmc.ccm.business.service.journal.builder.JournalBuilder;
import kd.scmc.ccm.business.service.journal.builder.OverdueDayJournalBuilder;
import kd.scmc.ccm.business.service.journal.builder.RuleBasedJournalBuilder;
import kd.scmc.ccm.business.service.journal.reader.JournalReader;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 信控流水生成服务实现
 */
public class CreditJournalCreateServiceImpl implements ICreditJournalCreateService {

    /**
     * Built once from the platform's date-time format string and used only to stamp the begin and
     * end log lines.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TimeServiceHelper.getDateTimeFormatString());
    private static final Log logger = LogFactory.getLog(CreditJournalCreateServiceImpl.class);
    private CreditScheme scheme;
    private CreditContext context;

    /**生成信控占用*/
    @Override
    public List<JournalGroup> buildJournals(List<DynamicObject> bills){
        logger.info("credit buildjournals begin: {}",formatter.format(LocalDateTime.now()));
        try(Auditable audit = Audit.audit("ccm.buildjournals")){
            // The scheme and its quota type must be non-null here, because both are dereferenced
            // without checks.
            String quotaType = scheme.getQuotaType().getQuotaType();
            // Quota types days and overdueamt use the overdue builder, which zeroes expression
            // values; any other value uses the rule-based builder.
            boolean isOverduDay = quotaType.equals("days")||quotaType.equals("overdueamt");
            JournalBuilder journalBuilder = isOverduDay? new OverdueDayJournalBuilder(scheme, context) : new RuleBasedJournalBuilder(this.scheme, this.context);
            List<JournalGroup> journalGroupList = journalBuilder.buildJournals(bills);
            logger.info("credit buildjournals end: {}",formatter.format(LocalDateTime.now()));
            this.writeCreateJournalLog(journalGroupList);
            return journalGroupList;
        }
    }

    /**从信控流水中加载占用*/
    @Override
    public List<JournalGroup> loadJournals(String op, Set<Long> billIds){
        try (Auditable audit = Audit.audit("ccm.loadjournals")) {
            // Only journals for the context's form key are requested, together with the operation
            // and the bill ids.
            List<JournalGroup> journalGroupList = new JournalReader().loadJournals(scheme, context.getEntityKey(), op, billIds);
            logger.info("credit loadJournals is:{}", journalGroupList);
            this.writeCreateJournalLog(journalGroupList);
            return journalGroupList;
        }
    }

    public CreditJournalCreateServiceImpl(CreditScheme scheme, CreditContext context) {
        this.scheme = scheme;
        this.context = context;
    }

    public static CreditJournalCreateServiceImpl doCreate(CreditScheme scheme, CreditContext context){
        return new CreditJournalCreateServiceImpl(scheme, context);
    }

    @Override
    public void close() throws Exception {

    }

    private void writeCreateJournalLog(List<JournalGroup> journalGroupList) {
        // Looks for the first group with at least one journal. Groups with empty lists are
        // skipped, and one non-empty group is enough.
        boolean hasJournals = false;
        for (JournalGroup group : journalGroupList) {
            List<Journal> journals = group.getJournals();
            if (journals.size() <= 0) {
                continue;
            } else {
                hasJournals = true;
                break;
            }
        }
        if (hasJournals) {
            // The log key is creditjournal$$ plus the scheme number; for example, number S001
            // gives creditjournal$$S001.
            CreditLogCollectInfo.collectCreditLogInfo("creditjournal".concat("$$").concat(scheme.getNumber()), journalGroupList);
        } else {
            CreditLogCollectInfo.collectCreditLogInfo("creditjournal".concat("$$").concat(scheme.getNumber()), ResManager.loadKDString("单据策略取值过程未能匹配生成流水。", "CreditJournalCreateServiceImpl_0", "scmc-ccm", new Object[0]));
        }
        // This counts groups, not journals, so three groups that hold no journals still log 3.
        logger.info("credit buildjournals is:{}", journalGroupList.size());
    }
}
