/* Stand-in for the host platform: the state of a data object. */
package kd.bos.dataentity.entity;

/**
 * Whether the object was loaded from the store.
 */
public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
