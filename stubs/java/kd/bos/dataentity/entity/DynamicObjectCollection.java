/* Stand-in for the host platform: a list of data objects, such as an entry collection or query rows. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.standin.EntityType;

/**
 * The rows of an entry or multi-select field, or the rows a query returns (with no row type).
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient EntityType rowType;

    public DynamicObjectCollection(EntityType rowType) {
        this.rowType = rowType;
    }

    /** Adds a new row of the collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
