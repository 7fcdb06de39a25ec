/*
 * Single-method contract that derives one value from a source bill, so a lambda can serve as a
 * getter.
 */
package kd.scmc.ccm.business.formulavalue;

import kd.bos.dataentity.entity.DynamicObject;

@FunctionalInterface
public interface ValueGetter {
	
    public Object get(DynamicObject source);

}
