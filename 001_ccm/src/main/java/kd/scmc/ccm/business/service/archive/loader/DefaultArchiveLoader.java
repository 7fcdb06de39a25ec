/*
 * Loads a scheme's archives valid today into an ArchiveCollection keyed by dimension value,
 * activating pending ones through ArchiveEffectService first. The overload taking dimension values
 * also creates missing archives with ArchiveGenerator when the scheme allows auto-creation and its
 * quota type is not "overdueamt". transDynamnicToArchive then merges raw rows sharing a dimension
 * value into one CreditArchive, summing quota and balance.
 */
package kd.scmc.ccm.business.service.archive.loader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.business.service.archive.create.ArchiveGenerator;
import kd.scmc.ccm.business.service.archive.effect.ArchiveEffectService;
import kd.scmc.ccm.common.util.DateUtil;

import org.apache.commons.lang.ArrayUtils;

public class DefaultArchiveLoader implements IArchiveLoader {
	
	/**
	 * One effect service instance is reused by every load on this loader.
	 */
	private ArchiveEffectService archiveEffectService = ArchiveEffectService.doCreate();
	
	@Override
	public ArchiveCollection loadArchives(CreditScheme scheme) {
		QFilter filter = new QFilter("scheme", "=", scheme.getId());
		// Begin date up to the end of today and end date from the start of today, so an archive
		// that begins or ends at any time today still counts.
		filter.and(new QFilter("begindate", "<=", DateUtil.getEndOfDay(new Date())));
		filter.and(new QFilter("enddate", ">=", DateUtil.getStartOfDay(new Date())));
		DynamicObject[] rawArchives = BusinessDataServiceHelper.load("ccm_archive", "billno,scheme,dimension,dimensionvalue,unit,quota,archivetype,quotatype,balance,enddate,increasesum,reducesum,effectstate,relatedid", new QFilter[] {filter });
		// effect updates these same objects in place, so the conversion below sees the activated
		// states and carried-forward balances.
		archiveEffectService.effect(rawArchives);
		return transDynamnicToArchive(scheme, rawArchives);
	}

	@Override
	public ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues) {
		// A set drops repeated dimension values before they go into the "in" filter.
		Set<Object> plainValues = new HashSet<Object>(dimensionValues.size());
		for(DimensionValue value : dimensionValues) {
			plainValues.add(value.getValue());
		}
		QFilter dimensionValueFilter = new QFilter("dimensionvalue","in",plainValues);
		QFilter schemeFilter = new QFilter("scheme","=",scheme.getId());
		Date today = new Date();

		// 有效期按当天的起止时间比较
		QFilter dataRangeFilter = new QFilter("begindate", "<=",DateUtil.getEndOfDay(today)).and("enddate", ">=", DateUtil.getStartOfDay(today));
		QFilter[] filters = new QFilter[] {schemeFilter,dimensionValueFilter,dataRangeFilter};
		DynamicObject[] rawArchives = BusinessDataServiceHelper.load("ccm_archive", "billno,scheme,dimension,dimensionvalue,unit,quota,archivetype,quotatype,balance,enddate,increasesum,reducesum,effectstate,relatedid", filters);
		DynamicObject[] autoCreatedArchives = null;
		// Overdue-amount schemes never auto-create archives.
		if(!"overdueamt".equals(scheme.getQuotaType().getQuotaType())) {
			autoCreatedArchives = getAutoCreatedArchive(scheme, dimensionValues, rawArchives);
		}		

		// Newly generated archives are merged with the loaded ones before effect, so any created
		// as not effective are activated in this same call.
		DynamicObject[] transArchives = autoCreatedArchives == null ? rawArchives : (DynamicObject[]) ArrayUtils.addAll(rawArchives,autoCreatedArchives);
		archiveEffectService.effect(transArchives);
		return transDynamnicToArchive(scheme, transArchives);
	}

	public ArchiveCollection transDynamnicToArchive(CreditScheme scheme, DynamicObject[] rawArchives) {
		ArchiveCollection archiveCollection = new ArchiveCollection(scheme, rawArchives.length);
		for(DynamicObject rawArchive : rawArchives) {
			dynamicToArchive(scheme, archiveCollection, rawArchive);
		}
		return archiveCollection;
	}

	/**
	 * A plain query of id, scheme, dimension value and relatedid across several schemes, with no
	 * date window and no activation.
	 */
	public DynamicObjectCollection loadArchives(List<Long> schemeIds , List<String> dimensionValues) {
		QFilter schemeFilter = new QFilter("scheme","in",schemeIds);
		QFilter dimensionValueFilter = new QFilter("dimensionvalue","in",dimensionValues);
		QFilter[] filters = new QFilter[] {schemeFilter,dimensionValueFilter};
		DynamicObjectCollection archives = QueryServiceHelper.query("ccm_archive", "id,scheme,dimensionvalue,relatedid", filters);
		return archives;
	}

	/**
	 * The first row for a dimension value creates the CreditArchive with that row's id. Later rows
	 * add their quota and balance to it. oldBalance is reset after each row, so it ends equal to
	 * the summed balance, and each raw row is kept in load order.
	 */
	private void dynamicToArchive(CreditScheme scheme, ArchiveCollection archiveCollection, DynamicObject rawArchive) {
		DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
		dimensionValue.setValue(rawArchive.getString("dimensionvalue"));
		CreditArchive archive = archiveCollection.get(dimensionValue);
		if (archive == null) {
			archive = new CreditArchive();
			archive.setId(rawArchive.getLong("id"));
			archive.setScheme(scheme);
			Dimension dimension = scheme.getDimension();
			DimensionValue value = new DimensionValue(dimension);
			value.setValue(rawArchive.getString("dimensionvalue"));
			archive.setDimensionValue(value);
			archiveCollection.put(dimensionValue, archive);
		}
		String quotaType = rawArchive.getString("quotatype");
		archive.setUnit(rawArchive.getLong("unit"));
		archive.setQuotaType(quotaType);
		archive.increaseQuota(rawArchive.getBigDecimal("quota"));
		archive.increaseBalance(rawArchive.getBigDecimal("balance"));
		archive.setOldBalance(archive.getBalance());
		archive.getRawArchives().add(rawArchive);
	}

	/**
	 * Returns null when auto-creation is off, or when the generator finds no controlled value to
	 * create; only values with no loaded archive for this scheme are passed on.
	 */
	public DynamicObject[] getAutoCreatedArchive(CreditScheme scheme, List<DimensionValue> dimensionValues,
			DynamicObject[] rawArchives) {
		boolean autoCreateArchive = scheme.isAutocreatearchive();
		if (autoCreateArchive) {
			List<DimensionValue> isCreateDimensionValues = new ArrayList<>(dimensionValues.size());
			for (DimensionValue dimensionValue : dimensionValues) {
				if (!isMatchArchive(dimensionValue,scheme.getId() , rawArchives)) {
					isCreateDimensionValues.add(dimensionValue);
				}
			}
			return ArchiveGenerator.doCreate().autoGenerate(scheme, isCreateDimensionValues);
		}
		return null;
	}

	private boolean isMatchArchive(DimensionValue dimensionValue,long schemeId ,DynamicObject[] archives) {
		boolean isMatch = false;
		for (DynamicObject archive : archives) {
			// The loop does not stop at a match; any row with the same dimension value string and
			// the scheme's id makes the result true.
			if (archive.getString("dimensionvalue").equals(dimensionValue.getValue()) && schemeId == archive.getDynamicObject("scheme").getLong("id")) {
				isMatch =  true;
			}
		}
		return isMatch;
	}

	
	
	@Override
	public void close() throws Exception {
		
	}

}
