/* Stand-in for the treasury base library: the base of an operation's validator plug-in. */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * A validator that the operation engine runs before the services; a bill that gets an error
 * message is dropped from the operation.
 */
public abstract class AbstractTmcBizOppValidator {
    private OperateOption option;
    private String operateKey;
    private String entityKey;

    /** Called by the operation engine before validate. */
    public void init(OperateOption option, String operateKey, String entityKey) {
        this.option = option;
        this.operateKey = operateKey;
        this.entityKey = entityKey;
    }

    /** The fields to load; the stand-in loads whole objects. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        dataEntity.addError(message);
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }
}
