/* Stand-in for the host platform: a bill as its validators see it. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The bill, its pk (null while new), its number, and the errors validators add to it.
 */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final List<String> errors = new ArrayList<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The pk, or null for a new bill (pk 0). */
    public Object getBillPkId() {
        Object pk = dataEntity.getPkValue();
        return pk == null || Long.valueOf(0L).equals(pk) ? null : pk;
    }

    /** billno, or number for entities without billno. */
    public String getBillNo() {
        return dataEntity.getString(dataEntity.containsProperty("billno") ? "billno" : "number");
    }

    public void addError(String message) {
        errors.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }
}
