/*
 * Records each archive's balance when constructed and writes those values back on rollback, so
 * balance changes made between the two calls can be undone.
 */
package kd.scmc.ccm.business.service.checkexecutor;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;

public class ArchiveQuotaManager {
	private Map<CreditArchive,BigDecimal> oldValues;
	
	public ArchiveQuotaManager(ArchiveCollection archives) {
		this.oldValues=new HashMap<>(archives.size());
		for(CreditArchive archive:archives.values()) {
			oldValues.put(archive,archive.getBalance());
		}
	}
	
	/**
	 * Sets every recorded archive back to its snapshot balance; archives added to the collection
	 * after construction are not touched.
	 */
	public void rollback() {
		for(Map.Entry<CreditArchive,BigDecimal> entry:this.oldValues.entrySet()) {
			CreditArchive archive=entry.getKey();
			archive.setBalance(entry.getValue());
		}
	}

}
