/* Stand-in for the host platform: the metadata of one entity or entry, read from the plain JSON files. */
package kd.bos.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * An entity's name and its fields by name; "id" is implied on every entity and entry.
 */
public class EntityType implements IDataEntityType {
    private final String name;
    private final Map<String, Property> properties = new LinkedHashMap<>();

    EntityType(String name) {
        this.name = name;
        add(Property.parse("id", "long"));
    }

    void add(Property property) {
        properties.put(property.getName(), property);
    }

    EntityType copy(String newName) {
        EntityType copy = new EntityType(newName);
        copy.properties.putAll(properties);
        return copy;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, Property> getProperties() {
        return properties;
    }

    /** The field of that name, or null. */
    public Property property(String fieldName) {
        return properties.get(fieldName);
    }
}
