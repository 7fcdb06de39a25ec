/*
 * Contract for loading a scheme's credit archives, for all its dimension values or a given list,
 * into an ArchiveCollection; loaders are AutoCloseable.
 */
package kd.scmc.ccm.business.service.archive.loader;

import java.util.List;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;

public interface IArchiveLoader extends AutoCloseable {

	ArchiveCollection loadArchives(CreditScheme scheme);

	ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionVlaue);

}
