/*
 * Builds and saves new credit archive records in "ccm_archive" for the dimension values a scheme
 * controls, then reloads the saved rows. autoGenerate filters the values through
 * DimensionValueControlledHelper and allocates one id per value. It fills quota, balance, validity
 * dates, role fields and base-data type fields from the scheme and a DimensionEntryFieldMapper.
 * For yearly schemes it links each new record to any stored record with the same value through
 * setRelatedId and matchArchive, then saves and reloads by id. close does nothing.
 */
package kd.scmc.ccm.business.service.archive.create;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.helper.DimensionValueControlledHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.common.util.DateUtil;

public class ArchiveGenerator implements AutoCloseable{

	public static ArchiveGenerator doCreate() {
		return new ArchiveGenerator();
	}

	public DynamicObject[] autoGenerate(CreditScheme scheme, List<DimensionValue> dimensionValues) {
		String validity = scheme.getValidity();
		List<DimensionValue> controlledDimensionValues = DimensionValueControlledHelper.getControlledDimensionValues(scheme, dimensionValues);
		List<String> dimensionValueList = new ArrayList<>(controlledDimensionValues.size());
		List<DynamicObject> archiveList = new ArrayList<>(controlledDimensionValues.size());
		// Ids are generated in one batch sized to the controlled values; archiveIdIndex advances
		// once per loop pass, so the n-th archive gets the n-th id.
		long[] archiveIds = DB.genLongIds("ccm_archive", controlledDimensionValues.size());
		int archiveIdIndex = 0;
		DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(scheme.getDimension().getId());
		for (DimensionValue dimensionValue : controlledDimensionValues) {
			DynamicObject archive = new DynamicObject(EntityMetadataCache.getDataEntityType("ccm_archive"));
			dimensionValueList.add(dimensionValue.getValue());
			archive.set("id", archiveIds[archiveIdIndex]);
			archive.set("scheme", scheme.getId());
			archive.set("dimensionvalue", dimensionValue.getValue());
			archive.set("archivetype", "normal");
			archive.set("dimension", scheme.getDimension().getId());
			String quotaType = scheme.getQuotaType().getQuotaType();
			archive.set("quotatype", quotaType);
			// Balance starts equal to quota; "amount" takes the currency and default quota, "days"
			// takes the default days, and any other quota type leaves unit, quota and balance
			// unset.
			if ("amount".equals(quotaType)) {
				archive.set("unit", scheme.getCurrency());
				archive.set("quota", scheme.getDefaultquota());
				archive.set("balance", scheme.getDefaultquota());
			}
			if ("days".equals(quotaType)) {
				archive.set("quota", scheme.getDefaultdays());
				archive.set("balance", scheme.getDefaultdays());
			}
			// A perpetual archive is effective at once and runs 100 years from now. Any other
			// validity starts as not effective, and its begin date is the year-begin month and day
			// in the current year. For example, month 4 day 1 gives the 1st of month 4 this year,
			// and the end date is one year later.
			if ("PERPETUAL".equals(validity)) {
				archive.set("begindate", new Date());
				archive.set("enddate", DateUtil.getYearsLaterDate(new Date(), 100));
				archive.set("effectstate", "ISEFFECT");
			} else {
				archive.set("effectstate", "NOEFFECT");
				Date yearBeginDate = scheme.getYearbegindate();
				Date beginDate = DateUtil.getSpecialDate(DateUtil.getDateYear(new Date()), DateUtil.getDateMonth(yearBeginDate), DateUtil.getDateDay(yearBeginDate));
				archive.set("begindate", beginDate);
				archive.set("enddate", DateUtil.getYearsLaterDate(beginDate, 1));
			}
			archiveIdIndex++;
			List<Role> roles = dimensionValue.getDimension().getRoles();
			List<String> roleFieldKeys = mapper.getRoleFieldKeys();
			// Role field keys are paired by index with the dimension's roles, so the role list
			// needs at least as many entries as the mapper has keys or get throws.
			for (int i = 0; i < roleFieldKeys.size(); i++) {
				archive.set(roleFieldKeys.get(i), dimensionValue.getValue(roles.get(i)));
			}
			List<String> fieldTypeKeys = mapper.getFieldTypeKeys();
			for (String fieldTypeKey : fieldTypeKeys) {
				archive.set(fieldTypeKey, mapper.getBaseDataKey(fieldTypeKey));
			}
			archiveList.add(archive);
		}
		// With no controlled values this returns null rather than an empty array, so callers must
		// check for null.
		if (ObjectUtils.isEmpty(archiveList)) {
			return null;
		}
		// Only "YEAR" validity fills relatedid here; other validities save with it unset.
		if("YEAR".equals(validity)) {
			setRelatedId(archiveList, scheme.getId(), dimensionValueList);
		}
		DynamicObject[] archives = (DynamicObject[]) SaveServiceHelper.save(archiveList.toArray(new DynamicObject[0]));
		List<Long> successArchiveIds = new ArrayList<Long>(archives.length);
		for (DynamicObject archive : archives) {
			successArchiveIds.add(archive.getLong("id"));
		}
		// The reload uses the same field list as the archive loader, so the result can be merged
		// with loaded archives.
		DynamicObject[] successArchives = BusinessDataServiceHelper.load("ccm_archive", "billno,scheme,dimension,dimensionvalue,unit,quota,archivetype,quotatype,balance,enddate,increasesum,reducesum,effectstate,relatedid", new QFilter[] {new QFilter("id", "in", successArchiveIds) });
		return successArchives;
	}

	/**
	 * An archive with no stored predecessor for its dimension value gets its own id as relatedid
	 * and starts a chain. Otherwise it inherits the predecessor's relatedid, so every yearly
	 * archive of one value shares a relatedid, the key ArchiveEffectService uses to pair them.
	 */
	private void setRelatedId(List<DynamicObject> archiveList , long schemeId , List<String> dimensionValueList) {
		DynamicObject[] archives = BusinessDataServiceHelper.load("ccm_archive", "scheme,dimensionvalue,relatedid", new QFilter[] {new QFilter("scheme", "=", schemeId) , new QFilter("dimensionvalue","in",dimensionValueList)});
		for(DynamicObject dest : archiveList) {
			DynamicObject archive = matchArchive(archives,dest);
			if(archive == null) {
				dest.set("relatedid", dest.getLong("id"));
			}else {
				dest.set("relatedid", archive.getLong("relatedid"));
			}
		}
	}

	/**
	 * Returns the first loaded archive whose dimension value string equals the new one's, or null;
	 * the scheme is not compared because the load already filtered on it.
	 */
	private DynamicObject matchArchive(DynamicObject[] archives,DynamicObject dest) {
		DynamicObject result = null;
		for(DynamicObject archive : archives) {
			if(archive.getString("dimensionvalue").equals(dest.getString("dimensionvalue"))) {
				result = archive;
				break;
			}
		}
		return result;
	}


	public void close() throws Exception {
	}

}
