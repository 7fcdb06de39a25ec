/*
 * Checks one journal group against its credit archives and returns a CheckResult telling whether
 * the group passed.
 */
package kd.scmc.ccm.business.service.checkexecutor;

import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;

public interface CreditChecker {
	CheckResult check(JournalGroup journalGroup,ArchiveCollection archives);
}
