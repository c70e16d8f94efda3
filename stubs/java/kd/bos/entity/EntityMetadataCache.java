/* Stand-in for the host platform: entity metadata by name. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.Metadata;

/**
 * The metadata read from the plain metadata files.
 */
public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static IDataEntityType getDataEntityType(String entityName) {
        return Metadata.type(entityName);
    }
}
