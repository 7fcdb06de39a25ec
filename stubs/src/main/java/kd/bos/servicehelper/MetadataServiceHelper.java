// Stand-in for the platform class kd.bos.servicehelper.MetadataServiceHelper.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    /** The type of the entity, or null for an unknown key. */
    public static MainEntityType getDataEntityType(String key) {
        return EntityMetadataCache.getDataEntityType(key);
    }
}
