/*
 * Contract for turning a list of bill records into groups of credit journal entries.
 */
package kd.scmc.ccm.business.service.journal.builder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;

public interface JournalBuilder {
    /**
     * 生成流水
     */
    List<JournalGroup> buildJournals(List<DynamicObject> bills);
}
