/*
 * Bill and row match checks, each accepting everything by default and exposed to scripts through
 * the KS annotations.
 */
package kd.scmc.ccm.business.prefilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
public interface BillFilter {
	@KSMethod
	default boolean isBillMatch(DynamicObject bill) {
		return true;
	}

	@KSMethod
	default boolean isRowMatch(DynamicObject row) {
		return true;
	}
}
