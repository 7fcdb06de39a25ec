/*
 * Maps each dimension value to its credit archive and carries the credit scheme those archives
 * belong to. Each constructor matches a HashMap constructor and only adds the scheme.
 */
package kd.scmc.ccm.business.service.archive;

import java.util.HashMap;
import java.util.Map;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;

/**
 * 授信档案集合
 */
public class ArchiveCollection extends HashMap<DimensionValue, CreditArchive> {

    private static final long serialVersionUID = -332217561019124096L;

    /**
     * Transient, so a deserialized collection has a null scheme, and the service's validate
     * methods return an empty result list for it.
     */
    private transient CreditScheme scheme;

    public ArchiveCollection(CreditScheme scheme) {
        super();
        this.scheme = scheme;
    }

    public ArchiveCollection(CreditScheme scheme, int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
        this.scheme = scheme;
    }

    public ArchiveCollection(CreditScheme scheme, int initialCapacity) {
        super(initialCapacity);
        this.scheme = scheme;
    }


    public ArchiveCollection(CreditScheme scheme, Map<? extends DimensionValue, ? extends CreditArchive> m) {
        super(m);
        this.scheme = scheme;
    }

    public CreditScheme getScheme() {
        return scheme;
    }
}
