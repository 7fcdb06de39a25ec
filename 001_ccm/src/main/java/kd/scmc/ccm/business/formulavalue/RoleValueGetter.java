/*
 * Marker subtype of ValueGetter for getters that read a credit role's value. It adds no methods.
 */
package kd.scmc.ccm.business.formulavalue;

public interface RoleValueGetter extends ValueGetter
{

}
