/*
 * Stops a special-approval bill from being submitted when its scheme's check type calls for a
 * positive value and the value is not positive. For check type KZFW010 the privileged amount must
 * be above zero, and for KZFW011 the privileged day count must be. Any other check type passes
 * unchecked. Each entity is checked on its own, and its error attaches to that entity.
 */
package kd.scmc.ccm.opplugin.privilege;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 特批单-提交校验器
 *
 */
public class PrivilegeSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.getDataEntities()) {
            DynamicObject privilegeBill = data.getDataEntity();
            DynamicObject scheme = privilegeBill.getDynamicObject("scheme");
            // 特批方案-校验方式
            String checkType = scheme.getString("checktype.number");
            // 金额校验-特批金额>0
            if ("KZFW010".equals(checkType)) {
                BigDecimal privilegedAmt = privilegeBill.getBigDecimal("privilegedamount");
                // compareTo is used rather than equals, so a zero at any scale such as 0.00 counts
                // as zero; a negative amount such as -5 fails as well.
                if (privilegedAmt.compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(data,
                            ResManager.loadKDString("特批金额需大于零。", "PrivilegeSubmitValidator_0", "scmc-ccm-opplugin"));
                }
            } else if ("KZFW011".equals(checkType)) {
                // 时间校验-特批天数>0
                BigDecimal privilegedDay = privilegeBill.getBigDecimal("privilegedday");
                // The same sign test applies to days, so 0 or -1 days is rejected and 0.5 days
                // passes.
                if (privilegedDay.compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(data,
                            ResManager.loadKDString("特批天数需大于零。", "PrivilegeSubmitValidator_1", "scmc-ccm-opplugin"));
                }
            }
        }
    }
}
