/*
 * Wraps another checker so that a failed check leaves archive balances as they were: it takes a
 * snapshot, delegates, and restores the snapshot when the result is not a success.
 */
package kd.scmc.ccm.business.service.checkexecutor;

import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;

public class CreditCheckerDecorator implements CreditChecker {
	private CreditChecker checker;
	
	public CreditCheckerDecorator(CreditChecker checker) {
		this.checker=checker;
	}

	@Override
	public CheckResult check(JournalGroup journalGroup, ArchiveCollection archives) {
		// The snapshot has to be taken before delegating, because the wrapped checker may change
		// balances while it checks.
		ArchiveQuotaManager archiveQuotaManager=new ArchiveQuotaManager(archives);
		CheckResult result=this.checker.check(journalGroup, archives);
		if(!result.isSuccess()) {// return some quota
			archiveQuotaManager.rollback();
		}
		return result;
	}

}
