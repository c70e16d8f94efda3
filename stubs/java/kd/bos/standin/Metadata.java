/* Stand-in for the host platform: reads entity metadata from metadata/<app>.json on the class path. */
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Entity metadata by entity name. The app is the part of the name before the first "_", so
 * "fca_transdownbill" is read from metadata/fca.json.
 */
public final class Metadata {
    private static final Map<String, Map<String, Object>> FILES = new HashMap<>();
    private static final Map<String, EntityType> TYPES = new HashMap<>();

    private Metadata() {
    }

    /** The entity of that name; an unknown entity is an error. */
    public static synchronized EntityType type(String entity) {
        EntityType type = TYPES.get(entity);
        if (type == null) {
            Object spec = file(entity).get(entity);
            if (spec == null) {
                throw new IllegalArgumentException("no metadata for entity " + entity);
            }
            type = spec instanceof String ? type((String) spec).copy(entity) : build(entity, spec);
            TYPES.put(entity, type);
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private static EntityType build(String name, Object spec) {
        EntityType type = new EntityType(name);
        for (Map.Entry<String, Object> field : ((Map<String, Object>) spec).entrySet()) {
            if (field.getValue() instanceof Map) {
                type.add(Property.entry(field.getKey(), build(field.getKey(), field.getValue())));
            } else {
                type.add(Property.parse(field.getKey(), (String) field.getValue()));
            }
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> file(String entity) {
        String app = entity.contains("_") ? entity.substring(0, entity.indexOf('_')) : entity;
        return FILES.computeIfAbsent(app, a -> {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + a + ".json")) {
                return in == null ? new HashMap<>() : new ObjectMapper().readValue(in, Map.class);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read metadata/" + a + ".json", e);
            }
        });
    }
}
