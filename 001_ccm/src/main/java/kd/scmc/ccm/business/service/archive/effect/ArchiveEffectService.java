/*
 * Activates pending ("NOEFFECT") credit archives and retires the currently effective archive in
 * the same chain, carrying its running totals forward. Both effect overloads end in the array
 * version; the DataSet version first collects the ids of pending rows and reloads them. Chains are
 * grouped by relatedid, and matchIsEffectedArchive pairs each pending archive with one effective
 * archive of the same chain.
 */
package kd.scmc.ccm.business.service.archive.effect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ArchiveEffectService {

	public static ArchiveEffectService doCreate() {
		return new ArchiveEffectService();
	}

	public void effect(DataSet dataSet) {
		LinkedList<Long> archiveIds = new LinkedList<>();
		for(Row row : dataSet) { //检测所有的档案的状态
			if("NOEFFECT".equals(row.getString("effectstate"))) {
				archiveIds.add(row.getLong("id"));
			}
		}

		DynamicObject[] archives = BusinessDataServiceHelper.load("ccm_archive", "scheme,dimensionvalue,balance,increasesum,reducesum,effectstate,relatedid", new QFilter[] {new QFilter("id", "in", archiveIds)});
		effect(archives);
	}

	public void effect(DynamicObject[] archives) {
		ArrayList<DynamicObject> noEffectArchives = new ArrayList<>(archives.length);
		HashSet<Long> noEffectRelatedIds = new HashSet<>(archives.length);
		for (DynamicObject archive : archives) {
			String effectState = archive.getString("effectstate");
			if("NOEFFECT".equals(effectState)) {
				noEffectArchives.add(archive);
				noEffectRelatedIds.add(archive.getLong("relatedid"));
			}
		}

		// With nothing pending, it returns before querying for effective archives.
		if(noEffectArchives.size() == 0) {
			return;
		}

		QFilter isEffectedArchiveFilter = new QFilter("relatedid", "in", noEffectRelatedIds);
		isEffectedArchiveFilter.and(new QFilter("effectstate", "=", "ISEFFECT"));
		DynamicObject[] isEffectdArchives = BusinessDataServiceHelper.load("ccm_archive", "scheme,dimensionvalue,balance,increasesum,reducesum,effectstate,relatedid", new QFilter[] {isEffectedArchiveFilter });

		ArrayList<DynamicObject> isEffectedArchiveList = new ArrayList<>(archives.length);
		for (DynamicObject noEffectArchive : noEffectArchives) {
			DynamicObject isEffectedArchive = matchIsEffectedArchive(isEffectdArchives, noEffectArchive);
			// With no effective predecessor the archive is only activated. Otherwise the
			// predecessor's increase and reduce sums are copied and their net is added to the new
			// balance: balance 1000, increase 200 and reduce 500 give 700.
			if (isEffectedArchive == null) {
				noEffectArchive.set("effectstate", "ISEFFECT");
			}else {
				noEffectArchive.set("increasesum", isEffectedArchive.getBigDecimal("increasesum"));
				noEffectArchive.set("reducesum", isEffectedArchive.getBigDecimal("reducesum"));
				BigDecimal balance = noEffectArchive.getBigDecimal("balance").add(isEffectedArchive.getBigDecimal("increasesum").subtract(isEffectedArchive.getBigDecimal("reducesum")));
				noEffectArchive.set("balance", balance);
				noEffectArchive.set("effectstate", "ISEFFECT");
				isEffectedArchiveList.add(isEffectedArchive);
			}
		}
		// Predecessors are marked "EXPRIED", the state string as stored, and updated before the
		// newly activated archives.
		for (DynamicObject isEffectedArchive : isEffectedArchiveList) {
			isEffectedArchive.set("effectstate", "EXPRIED");
		}
		SaveServiceHelper.update(isEffectedArchiveList.toArray(new DynamicObject[0]));
		SaveServiceHelper.update(noEffectArchives.toArray(new DynamicObject[0]));
	}

	private DynamicObject matchIsEffectedArchive(DynamicObject[] isEffectdArchives, DynamicObject noEffectArchive) {
		DynamicObject returnArchive = null;
		for (DynamicObject isEffectedArchive : isEffectdArchives) {
			// getLong returns a primitive long, so == compares values; the first effective archive
			// with the same relatedid wins.
			if (noEffectArchive.getLong("relatedid") == isEffectedArchive.getLong("relatedid")) {
				returnArchive = isEffectedArchive;
				break;
			}
		}
		return returnArchive;
	}

}
