/*
 * Loads archives as DefaultArchiveLoader does, then lowers each archive's balance by an amount a
 * RuleBasedOverdueCalculator computes per dimension value. Both overloads call the parent load
 * first and then calculateRuntimeDueday on the same collection.
 */
package kd.scmc.ccm.business.service.archive.loader;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.business.service.archive.overdue.IOverdueCalculator;
import kd.scmc.ccm.business.service.archive.overdue.RuleBasedOverdueCalculator;

public class OverdueArchiveLoader extends DefaultArchiveLoader {

	@Override
	public ArchiveCollection loadArchives(CreditScheme scheme) {
		ArchiveCollection archives = super.loadArchives(scheme);
		calculateRuntimeDueday(scheme, archives);
		return archives;
	}

	@Override
	public ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues) {
		ArchiveCollection archives = super.loadArchives(scheme, dimensionValues);
		calculateRuntimeDueday(scheme, archives);
		return archives;
	}

	/**
	 * The calculator gets the collection's keys, and results for values with no archive in the
	 * collection are skipped. A balance of 30 with a result of 12 becomes 18. The reduction is
	 * made only on the in-memory archives; nothing is saved here.
	 */
	private void calculateRuntimeDueday(CreditScheme scheme, ArchiveCollection archives) {
		IOverdueCalculator overdueDayCalculator = new RuleBasedOverdueCalculator();
		Map<DimensionValue, BigDecimal> result = overdueDayCalculator.calculate(scheme, archives.keySet());
		for (Map.Entry<DimensionValue, BigDecimal> entry : result.entrySet()) {
			DimensionValue dimensionValue = entry.getKey();
			CreditArchive archive = archives.get(dimensionValue);
			if (archive != null) {
				archive.reduceBalance(entry.getValue());
			}
		}

	}

}
