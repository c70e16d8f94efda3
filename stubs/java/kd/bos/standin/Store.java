/* Stand-in for the host platform: the in-memory database, its data file and its query engine. */
package kd.bos.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Records by entity and id, in the form of the data file: {entity: [record, ...]}, references as
 * ids, multi-select fields as id lists, entries as nested lists. Loads give whole objects; queries
 * give flat rows keyed by the selected paths, one row per entry when an entry field is named.
 */
public final class Store {
    private static final Store INSTANCE = new Store();
    /**
     * Records live only in this process's memory and are lost when it ends, unlike the host
     * platform, which keeps them in its database.
     */
    private final Map<String, Map<Long, Map<String, Object>>> tables = new TreeMap<>();
    private long lastId = 100000L;

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    /** Replaces the whole store with the records of a data file's JSON text. */
    @SuppressWarnings("unchecked")
    public synchronized void load(String json) {
        tables.clear();
        Map<String, List<Map<String, Object>>> data;
        try {
            data = mapper().readValue(json, Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("not a data file: " + e.getMessage(), e);
        }
        data.forEach((entity, records) -> {
            for (Map<String, Object> record : records) {
                noteIds(record);
            }
        });
        data.forEach((entity, records) -> {
            for (Map<String, Object> record : records) {
                put(entity, DynamicObject.fromRecord(Metadata.type(entity), record).toRecord());
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void noteIds(Map<String, Object> record) {
        Long id = Values.toLong(record.get("id"));
        if (id != null) {
            lastId = Math.max(lastId, id);
        }
        record.values().stream().filter(v -> v instanceof List).flatMap(v -> ((List<Object>) v).stream())
                .filter(v -> v instanceof Map).forEach(row -> noteIds((Map<String, Object>) row));
    }

    /** The whole store as the JSON of a data file. */
    public synchronized String toJson() {
        try {
            return mapper().writeValueAsString(plain(tables.entrySet().stream().collect(
                    TreeMap::new, (m, e) -> m.put(e.getKey(), new ArrayList<>(e.getValue().values())), Map::putAll)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof Date) {
            return Values.formatDate((Date) value);
        }
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> copy.put(k, plain(v)));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            ((List<?>) value).forEach(v -> copy.add(plain(v)));
            return copy;
        }
        return value;
    }

    private static ObjectMapper mapper() {
        return new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                .enable(DeserializationFeature.USE_LONG_FOR_INTS).enable(SerializationFeature.INDENT_OUTPUT)
                .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);
    }

    /** A new, unsaved object of that entity built from a record of the data file's form. */
    public DynamicObject newObject(String entity, Map<String, Object> record) {
        return DynamicObject.fromRecord(Metadata.type(entity), record);
    }

    public synchronized long genId() {
        return ++lastId;
    }

    private synchronized void put(String entity, Map<String, Object> record) {
        tables.computeIfAbsent(entity, e -> new LinkedHashMap<>()).put(Values.toLong(record.get("id")), record);
    }

    private synchronized List<Map<String, Object>> records(String entity) {
        Metadata.type(entity);
        return new ArrayList<>(tables.getOrDefault(entity, Collections.emptyMap()).values());
    }

    private synchronized Map<String, Object> record(String entity, Object pk) {
        return tables.getOrDefault(entity, Collections.emptyMap()).get(Values.toLong(pk));
    }

    /** The stored object of that pk, or null. */
    public DynamicObject loadObject(String entity, Object pk) {
        Map<String, Object> record = record(entity, pk);
        return record == null ? null : loaded(entity, record);
    }

    private DynamicObject loaded(String entity, Map<String, Object> record) {
        DynamicObject object = DynamicObject.fromRecord(Metadata.type(entity), record);
        object.getDataEntityState().setFromDatabase(true);
        return object;
    }

    /** The stored objects of which any row (header, or header with one entry) passes the filters. */
    public List<DynamicObject> loadObjects(String entity, QFilter[] filters) {
        EntityType type = Metadata.type(entity);
        List<QFilter> list = filters(filters);
        String entry = entryNamed(type, list, Collections.emptyList());
        List<DynamicObject> objects = new ArrayList<>();
        for (Map<String, Object> record : records(entity)) {
            if (rows(record, entry).stream().anyMatch(row -> passes(type, record, row, list))) {
                objects.add(loaded(entity, record));
            }
        }
        return objects;
    }

    /** Writes a whole object, giving it and its new entries their ids. */
    public void save(DynamicObject object) {
        put(object.getDataEntityType().getName(), object.toRecord());
        object.getDataEntityState().setFromDatabase(true);
    }

    /** Flat rows keyed by the selected paths; one row per entry when an entry field is named. */
    public DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        EntityType type = Metadata.type(entity);
        List<QFilter> list = filters(filters);
        List<String> fields = new ArrayList<>();
        for (String field : selector.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        String entry = entryNamed(type, list, fields);
        DynamicObjectCollection result = new DynamicObjectCollection(null);
        for (Map<String, Object> record : records(entity)) {
            for (Map<String, Object> row : rows(record, entry)) {
                if (passes(type, record, row, list)) {
                    DynamicObject flat = result.addNew();
                    fields.forEach(f -> flat.set(f, value(type, record, row, f)));
                }
            }
        }
        return result;
    }

    /** The stored records of any entity whose sourcebilltype and sourcebillid point at those bills. */
    public synchronized Map<String, HashSet<Long>> findTargets(String entity, List<Long> ids) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        tables.forEach((name, records) -> records.values().stream()
                .filter(r -> entity.equals(r.get("sourcebilltype")) && ids.contains(Values.toLong(r.get("sourcebillid"))))
                .forEach(r -> targets.computeIfAbsent(name, n -> new HashSet<>()).add(Values.toLong(r.get("id")))));
        return targets;
    }

    private static List<QFilter> filters(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    list.add(filter);
                }
            }
        }
        return list;
    }

    private static String entryNamed(EntityType type, List<QFilter> filters, List<String> fields) {
        List<String> paths = new ArrayList<>(fields);
        filters.forEach(f -> paths.addAll(f.getFields()));
        for (String path : paths) {
            Property property = type.property(path.split("\\.")[0]);
            if (property != null && property.getKind() == Property.Kind.ENTRY) {
                return property.getName();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> record, String entry) {
        List<Map<String, Object>> rows = entry == null ? null : (List<Map<String, Object>>) record.get(entry);
        return rows == null || rows.isEmpty() ? Collections.singletonList(null) : rows;
    }

    private boolean passes(EntityType type, Map<String, Object> record, Map<String, Object> row, List<QFilter> filters) {
        return filters.stream().allMatch(f -> f.test(path -> value(type, record, row, path)));
    }

    /** The value of a path such as "id", "entrys.bankacct" (an id) or "currency.name". */
    private Object value(EntityType type, Map<String, Object> record, Map<String, Object> row, String path) {
        String[] parts = path.split("\\.");
        EntityType current = type;
        Map<String, Object> values = record;
        int i = 0;
        Property first = type.property(parts[0]);
        if (first != null && first.getKind() == Property.Kind.ENTRY && parts.length > 1) {
            current = first.getEntryType();
            values = row;
            i = 1;
        }
        for (; i < parts.length; i++) {
            Property property = current.property(parts[i]);
            if (property == null) {
                throw new IllegalArgumentException("entity " + current.getName() + " has no field " + parts[i]);
            }
            Object value = values == null ? null : values.get(parts[i]);
            if (i == parts.length - 1) {
                return value;
            }
            if (property.getKind() != Property.Kind.REFERENCE || value == null) {
                return null;
            }
            current = Metadata.type(property.getRefEntity());
            values = record(property.getRefEntity(), value);
        }
        return null;
    }
}
