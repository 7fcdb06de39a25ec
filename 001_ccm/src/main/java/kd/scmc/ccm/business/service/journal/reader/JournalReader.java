/*
 * Rebuilds Journal objects from the ccm_journal rows that one op of a scheme saved for a set of
 * main bills, and groups them per main bill. loadJournals adds the role field columns of the
 * scheme's dimension to the query and filters the rows. It turns each row into a journal through
 * toJournal and collects the journals into groups in the order their bills first appear. toJournal
 * copies the columns one to one and maps role field i to role i of the dimension.
 */
package kd.scmc.ccm.business.service.journal.reader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.pojo.journal.Journal;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;

/**
 * 从已保存的信控流水（ccm_journal）中加载流水，按主单据分组，是 Journal.toDynamicObject 的逆过程。
 */
public class JournalReader {

    /**
     * Columns read for every journal. The role field columns of the scheme's dimension are
     * appended after these.
     */
    private static final String SELECTOR = "id,org,archiveid,billid,mainbillid,mainentitykey,billno,entitykey,entrykey,"
            + "quotatype,originalunit,originalamount,conversionRate,unit,amount,entryid,action,op,direction";

    /**
     * Loads the journals saved by the given op of the scheme for these main bills of the entity.
     * Groups come in the order their first journal is read, one group per main bill.
     */
    public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, String op, Set<Long> billIds) {
        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(scheme.getDimension().getId());
        List<String> roleFieldKeys = mapper.getRoleFieldKeys();
        // With no role fields the base selector is used unchanged, so no trailing comma is added.
        String selector = roleFieldKeys.isEmpty() ? SELECTOR : SELECTOR + "," + String.join(",", roleFieldKeys);
        // A row is read only when all four filters hold: the scheme's id, the main entity key, the
        // op, and a main bill id in billIds.
        QFilter[] filters = new QFilter[] { new QFilter("scheme", "=", scheme.getId()),
                new QFilter("mainentitykey", "=", entityKey), new QFilter("op", "=", op),
                new QFilter("mainbillid", "in", billIds) };
        DynamicObjectCollection rows = QueryServiceHelper.query("ccm_journal", selector, filters);

        // A LinkedHashMap keeps the groups in first-seen order. For example, rows for bills 5, 7,
        // 5 give two groups: bill 5 with two journals, then bill 7 with one.
        Map<Long, JournalGroup> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Journal journal = toJournal(scheme, row, roleFieldKeys);
            JournalGroup group = groups.get(journal.getMainBillId());
            // The group's scheme, bill number, main bill id and main entity key come from the
            // first journal read for that bill; later journals of the same bill do not change
            // them.
            if (group == null) {
                group = new JournalGroup();
                group.setScheme(scheme);
                group.setBillNo(journal.getBillNo());
                group.setMainBillId(journal.getMainBillId());
                group.setMainEntityKey(journal.getMainEntityKey());
                groups.put(journal.getMainBillId(), group);
            }
            group.getJournals().add(journal);
        }
        // Returns a new list, which is empty when no row matches.
        return new ArrayList<>(groups.values());
    }

    /**
     * The scheme comes from the argument, not from the row. Every other scalar field is copied
     * from the column of the same name in SELECTOR.
     */
    private Journal toJournal(CreditScheme scheme, DynamicObject row, List<String> roleFieldKeys) {
        Journal journal = new Journal();
        journal.setScheme(scheme);
        journal.setJournalId(row.getLong("id"));
        journal.setOrg(row.getLong("org"));
        journal.setArchiveId(row.getLong("archiveid"));
        journal.setBillId(row.getLong("billid"));
        journal.setMainBillId(row.getLong("mainbillid"));
        journal.setMainEntityKey(row.getString("mainentitykey"));
        journal.setBillNo(row.getString("billno"));
        journal.setEntityKey(row.getString("entitykey"));
        journal.setEntryKey(row.getString("entrykey"));
        journal.setQuotaType(row.getString("quotatype"));
        journal.setOriginalUnit(row.getLong("originalunit"));
        journal.setOriginalAmount(row.getBigDecimal("originalamount"));
        journal.setConversionRate(row.getBigDecimal("conversionRate"));
        journal.setUnit(row.getLong("unit"));
        journal.setAmount(row.getBigDecimal("amount"));
        journal.setEntryId(row.getLong("entryid"));
        journal.setAction(row.getString("action"));
        journal.setOp(row.getString("op"));
        journal.setDirection(row.getString("direction"));

        // Role i was saved in role field i; a role saved without a value reads back as null or 0.
        DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
        List<Role> roles = scheme.getDimension().getRoles();
        // Stops at the shorter of the two lists. Roles beyond the last field get no value, and
        // fields beyond the last role are ignored.
        for (int i = 0; i < roles.size() && i < roleFieldKeys.size(); i++) {
            Object value = row.get(roleFieldKeys.get(i));
            // Only a numeric zero becomes null; for example, a role id of 0 is stored as null. A
            // string value is kept as read.
            if (value instanceof Number && ((Number) value).longValue() == 0L) {
                value = null;
            }
            dimensionValue.putValue(roles.get(i), value);
        }
        journal.setDimensionValue(dimensionValue);
        return journal;
    }
}
