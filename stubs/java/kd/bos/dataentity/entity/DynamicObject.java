/* Stand-in for the host platform: a data object whose values are held by field name. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.standin.EntityType;
import kd.bos.standin.Property;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

/**
 * Values by field name, typed by the entity's metadata: set converts to the field's type, a
 * reference held as an id is loaded from the store when read, and "x_id" reads or sets reference x
 * by id. A query row has no metadata and holds whatever keys it was given; its getters convert.
 */
public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(EntityType type) {
        this.type = type;
        if (type != null) {
            for (Property property : type.getProperties().values()) {
                values.put(property.getName(), property.defaultValue());
            }
        }
    }

    /** Builds an object of that type from a store record (references as ids, entries as lists). */
    public static DynamicObject fromRecord(EntityType type, Map<String, Object> record) {
        DynamicObject object = new DynamicObject(type);
        record.forEach(object::set);
        return object;
    }

    /** The store record of this object; new entries and the new object itself get their ids here. */
    public Map<String, Object> toRecord() {
        if (getLong("id") == 0L) {
            set("id", Store.get().genId());
        }
        Map<String, Object> record = new LinkedHashMap<>();
        for (Property property : type.getProperties().values()) {
            Object value = get(property.getName());
            switch (property.getKind()) {
                case REFERENCE:
                    value = value == null ? null : ((DynamicObject) value).getPkValue();
                    break;
                case MULTI:
                    List<Object> ids = new ArrayList<>();
                    ((DynamicObjectCollection) value).forEach(row -> ids.add(row.get("fbasedataid_id")));
                    value = ids;
                    break;
                case ENTRY:
                    List<Object> rows = new ArrayList<>();
                    ((DynamicObjectCollection) value).forEach(row -> rows.add(row.toRecord()));
                    value = rows;
                    break;
                default:
                    break;
            }
            record.put(property.getName(), value);
        }
        return record;
    }

    public Object get(String name) {
        if (type == null) {
            return values.get(name);
        }
        Property property = type.property(name);
        if (property == null) {
            Property reference = referenceById(name);
            Object value = values.get(reference.getName());
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        Object value = values.get(name);
        if (property.getKind() == Property.Kind.REFERENCE && value != null && !(value instanceof DynamicObject)) {
            value = Store.get().loadObject(property.getRefEntity(), value);
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        if (type == null) {
            values.put(name, value);
            return;
        }
        Property property = type.property(name);
        if (property == null) {
            property = referenceById(name);
            name = property.getName();
        }
        values.put(name, property.convert(value));
    }

    private Property referenceById(String name) {
        Property reference = name.endsWith("_id") ? type.property(name.substring(0, name.length() - 3)) : null;
        if (reference == null || reference.getKind() != Property.Kind.REFERENCE) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no field " + name);
        }
        return reference;
    }

    public boolean containsProperty(String name) {
        return type == null ? values.containsKey(name) : type.property(name) != null;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    public long getLong(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Values.toDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return type == null ? values.get("id") : get("id");
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** Two objects of one entity and one non-zero pk are equal; a new object equals itself alone. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        long pk = type == null ? 0L : getLong("id");
        return pk != 0L && other instanceof DynamicObject && ((DynamicObject) other).type == type
                && ((DynamicObject) other).getLong("id") == pk;
    }

    @Override
    public int hashCode() {
        long pk = type == null ? 0L : getLong("id");
        return pk == 0L ? System.identityHashCode(this) : Objects.hash(type.getName(), pk);
    }

    @Override
    public String toString() {
        return (type == null ? "row" : type.getName()) + values;
    }
}
