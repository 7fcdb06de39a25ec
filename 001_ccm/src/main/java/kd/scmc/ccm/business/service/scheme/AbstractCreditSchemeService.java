/*
 * Stores the bill array given to the constructor for subclasses to use; the reference is kept as
 * passed, not copied.
 */
package kd.scmc.ccm.business.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 信控方案服务基类，持有本次操作的单据。
 */
public abstract class AbstractCreditSchemeService implements ICreditSchemeService {

    protected DynamicObject[] bills;

    protected AbstractCreditSchemeService(DynamicObject[] bills) {
        this.bills = bills;
    }
}
