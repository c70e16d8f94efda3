/* Stand-in for the treasury base library: runs operations through the stand-in's engine. */
package kd.tmc.fbp.common.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.OperationEngine;

/**
 * Runs an operation of the registry on bills, and joins an outcome's messages.
 */
public class TmcOperateServiceHelper {
    private TmcOperateServiceHelper() {
    }

    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationEngine.execute(operateKey, entityName, dataEntities, option);
    }

    /** The outcome's messages, joined by spaces. */
    public static String decodeErrorMsg(OperationResult result) {
        return result.getMessages().stream().map(OperationResult.Message::getText).collect(Collectors.joining(" "));
    }
}
