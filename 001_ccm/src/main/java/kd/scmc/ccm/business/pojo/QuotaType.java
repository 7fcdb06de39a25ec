/*
 * Wraps a quota type string and builds a CreditElement of kind QUOTATYPE for it on first request.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;

public class QuotaType  implements Serializable {
    private String quotaType;
    private CreditElement element;

    public QuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    public String getQuotaType() {
        return quotaType;
    }

    public CreditElement getElement() {
        // Created once on the first call and reused afterwards, so toString shows element=null
        // until getElement has run.
        if(element == null) {
            element = new CreditElement(CreditElement.ElementType.QUOTATYPE, quotaType);
        }
        return element;
    }

    @Override
    public String toString() {
        return "{" +
                "quotaType='" + quotaType + '\'' +
                ", element=" + element +
                '}';
    }
}
