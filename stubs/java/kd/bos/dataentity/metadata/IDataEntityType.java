/* Stand-in for the host platform: the metadata of an entity. */
package kd.bos.dataentity.metadata;

import java.util.Map;

/**
 * An entity's name and fields.
 */
public interface IDataEntityType {
    String getName();

    Map<String, ? extends IDataEntityProperty> getProperties();
}
