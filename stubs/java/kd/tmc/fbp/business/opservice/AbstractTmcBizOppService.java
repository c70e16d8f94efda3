/* Stand-in for the treasury base library: the base of an operation's service plug-in. */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

/**
 * A service that the operation engine runs on the bills that passed validation, with the
 * operation's variables.
 */
public abstract class AbstractTmcBizOppService {
    protected Map<String, Object> operationVariable;

    /** The fields to load; the stand-in loads whole objects. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public Map<String, Object> getOperationVariable() {
        return operationVariable;
    }

    public void setOperationVariable(Map<String, Object> operationVariable) {
        this.operationVariable = operationVariable;
    }
}
