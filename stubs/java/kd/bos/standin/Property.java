/* Stand-in for the host platform: one field of an entity, read from the plain metadata files. */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A field: a plain type, a reference to another entity, a multi-select reference or an entry
 * collection, with its default and display name.
 */
public class Property implements IDataEntityProperty {
    /** The plain kinds of field. */
    public enum Kind { TEXT, DECIMAL, INTEGER, LONG, BOOLEAN, DATE, REFERENCE, MULTI, ENTRY }

    private final String name;
    private final Kind kind;
    private final String refEntity;
    private final EntityType entryType;
    private final String defaultText;
    private final String label;

    Property(String name, Kind kind, String refEntity, EntityType entryType, String defaultText, String label) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.entryType = entryType;
        this.defaultText = defaultText;
        this.label = label;
    }

    /** Parses a field spec such as "text=A|单据状态", "bd_currency|币种" or "[bd_currency]". */
    static Property parse(String name, String spec) {
        String label = name;
        int bar = spec.indexOf('|');
        if (bar >= 0) {
            label = spec.substring(bar + 1);
            spec = spec.substring(0, bar);
        }
        String def = null;
        int eq = spec.indexOf('=');
        if (eq >= 0) {
            def = spec.substring(eq + 1);
            spec = spec.substring(0, eq);
        }
        spec = spec.trim();
        switch (spec) {
            case "text": return new Property(name, Kind.TEXT, null, null, def, label);
            case "decimal": return new Property(name, Kind.DECIMAL, null, null, def, label);
            case "integer": return new Property(name, Kind.INTEGER, null, null, def, label);
            case "long": return new Property(name, Kind.LONG, null, null, def, label);
            case "boolean": return new Property(name, Kind.BOOLEAN, null, null, def, label);
            case "date": return new Property(name, Kind.DATE, null, null, def, label);
            default:
                if (spec.startsWith("[")) {
                    String ref = spec.substring(1, spec.length() - 1);
                    EntityType rowType = new EntityType(name);
                    rowType.add(new Property("fbasedataid", Kind.REFERENCE, ref, null, null, ref));
                    return new Property(name, Kind.MULTI, ref, rowType, null, label);
                }
                return new Property(name, Kind.REFERENCE, spec, null, null, label);
        }
    }

    static Property entry(String name, EntityType entryType) {
        return new Property(name, Kind.ENTRY, null, entryType, null, name);
    }

    public String getName() {
        return name;
    }

    public Kind getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public EntityType getEntryType() {
        return entryType;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(label);
    }

    /** The value a new object holds before anything is set. */
    public Object defaultValue() {
        switch (kind) {
            case TEXT: return defaultText == null ? "" : defaultText;
            case DECIMAL: return defaultText == null ? BigDecimal.ZERO : new BigDecimal(defaultText);
            case INTEGER: return defaultText == null ? 0 : Integer.valueOf(defaultText);
            case LONG: return defaultText == null ? 0L : Long.valueOf(defaultText);
            case BOOLEAN: return Boolean.valueOf(defaultText);
            case MULTI:
            case ENTRY: return new DynamicObjectCollection(entryType);
            default: return null;
        }
    }

    /** Converts a value to this field's type, as the host does on set. */
    @SuppressWarnings("unchecked")
    public Object convert(Object value) {
        if (value == null) {
            return kind == Kind.BOOLEAN ? Boolean.FALSE : (kind == Kind.MULTI || kind == Kind.ENTRY ? defaultValue() : null);
        }
        switch (kind) {
            case TEXT: return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
            case DECIMAL: return Values.toDecimal(value);
            case INTEGER: return Values.toDecimal(value) == null ? null : Values.toDecimal(value).intValue();
            case LONG: return Values.toLong(value);
            case BOOLEAN: return Values.toBoolean(value);
            case DATE: return Values.toDate(value);
            case REFERENCE:
                if (value instanceof DynamicObject) {
                    return value;
                }
                Long id = Values.toLong(value);
                return id == null || id == 0L ? null : id;
            case MULTI:
                DynamicObjectCollection rows = new DynamicObjectCollection(entryType);
                for (Object item : (Collection<Object>) value) {
                    if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == entryType) {
                        rows.add((DynamicObject) item);
                    } else {
                        rows.addNew().set("fbasedataid", item);
                    }
                }
                return rows;
            default:
                DynamicObjectCollection entries = new DynamicObjectCollection(entryType);
                for (Object item : (Collection<Object>) value) {
                    entries.add(item instanceof DynamicObject ? (DynamicObject) item
                            : DynamicObject.fromRecord(entryType, (Map<String, Object>) item));
                }
                return entries;
        }
    }
}
