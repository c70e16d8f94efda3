/* Stand-in for the host platform: copies of data objects. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A deep copy of a data object, entries included.
 */
public class OrmUtils {
    private OrmUtils() {
    }

    /**
     * This stub ignores type and onlyDbProperty and copies every field of the source's own type,
     * unlike the platform, which honours both arguments.
     */
    public static Object clone(DynamicObject source, IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        source.getDataEntityType().getProperties().forEach((name, property) -> {
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                ((DynamicObjectCollection) value).forEach(
                        row -> rows.add((DynamicObject) clone(row, row.getDataEntityType(), onlyDbProperty, clearPrimaryKey)));
            } else {
                copy.set(name, value);
            }
        });
        if (clearPrimaryKey) {
            copy.set("id", 0L);
        }
        copy.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
        return copy;
    }
}
