/*
 * Loads one ccm_dimension row from cache by id and turns it, with its roles, into a Dimension
 * through CreditSchemeServiceImpl's static builder.
 */
package kd.scmc.ccm.business.setting;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.service.scheme.CreditSchemeServiceImpl;

/**
 * 读取信用维度（ccm_dimension）及其角色
 */
public class DimensionReader {

    public Dimension getDimension(Long dimensionId) {
        return CreditSchemeServiceImpl.createDimension(
                BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "ccm_dimension"));
    }
}
