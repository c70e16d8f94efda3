/* Stand-in for the treasury base library: loads, new objects and saves on the in-memory store. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

/**
 * Whole objects by filter, new objects with their defaults, and saves that give new objects and
 * entries their ids.
 */
public class TmcDataServiceHelper {
    private TmcDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.get().loadObjects(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.type(entityName));
    }

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Store.get().save(dataEntity);
        }
    }
}
