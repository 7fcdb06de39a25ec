/*
 * Reads ccm_scheme rows from cache and turns them into CreditScheme objects through
 * CreditSchemeServiceImpl. Organization scheme lookup is passed straight to that service.
 */
package kd.scmc.ccm.business.scheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.service.scheme.CreditSchemeServiceImpl;

/**
 * 读取信用方案（ccm_scheme），由CreditSchemeServiceImpl构建方案对象
 */
public class SchemeReader {

    /**
     * The service is built with an empty bill array, and only its scheme-building and org-lookup
     * methods are used here.
     */
    private final CreditSchemeServiceImpl schemeService = new CreditSchemeServiceImpl(new DynamicObject[0]);

    public CreditScheme getScheme(Long schemeId) {
        DynamicObject rawScheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "ccm_scheme");
        // An id with no cached row gives null rather than an exception.
        return rawScheme == null ? null : schemeService.createCreditScheme(rawScheme);
    }

    public List<CreditScheme> getSchemes(Set<Long> schemeIds) {
        // All ids are looked up in one cache call, and the result order follows the values of the
        // returned map.
        return createSchemes(BusinessDataServiceHelper.loadFromCache(schemeIds.toArray(), "ccm_scheme").values());
    }

    /**
     * 组织启用且已审核的方案，全局方案适用于所有组织
     */
    public List<CreditScheme> getOrgSchemes(Long orgId) {
        return schemeService.getOrgSchemes(orgId);
    }

    private List<CreditScheme> createSchemes(Collection<DynamicObject> rawSchemes) {
        List<CreditScheme> schemes = new ArrayList<>(rawSchemes.size());
        for (DynamicObject rawScheme : rawSchemes) {
            schemes.add(schemeService.createCreditScheme(rawScheme));
        }
        return schemes;
    }
}
