/*
 * Contract for obtaining the effective credit schemes, closeable after use.
 */
package kd.scmc.ccm.business.service.scheme;

import java.util.List;

import kd.scmc.ccm.business.pojo.CreditScheme;

public interface ICreditSchemeService extends AutoCloseable {
	List<CreditScheme> getEffectiveCreditSchemeList();
}
