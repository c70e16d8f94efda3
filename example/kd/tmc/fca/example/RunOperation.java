/*
 * The host's part, for trying the module: reads a request file, loads its data into the stand-in's
 * store, sets the current user, runs the operation through TmcOperateServiceHelper.execOperate and
 * prints each message, the outcome and the whole store.
 */
package kd.tmc.fca.example;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * Request: {"user": id, "entity": ..., "operation": ..., "ids": [stored bills] or "bills": [new
 * bills], "variables": {...}, "data": {store}}.
 */
public class RunOperation {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws IOException {
        Map<String, Object> request = MAPPER.readValue(new File(args.length > 0 ? args[0] : "example/request.json"), Map.class);
        OperationResult result;
        try {
            result = run(request);
        } catch (KDBizException e) {
            System.out.println("error: " + e.getMessage());
            System.exit(1);
            return;
        }
        for (OperationResult.Message message : result.getMessages()) {
            System.out.println("error: " + message.getBillNo() + ": " + message.getText());
        }
        System.out.println("success: " + result.isSuccess());
        System.out.println("store:");
        System.out.println(Store.get().toJson());
    }

    /** Loads the request's data when it has any, then runs its operation as the host does. */
    @SuppressWarnings("unchecked")
    public static OperationResult run(Map<String, Object> request) throws IOException {
        if (request.containsKey("data")) {
            Store.get().load(MAPPER.writeValueAsString(request.get("data")));
        }
        RequestContext.get().setCurrUserId(((Number) request.getOrDefault("user", 0)).longValue());
        String entity = (String) request.get("entity");
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : (List<Object>) request.getOrDefault("ids", Collections.emptyList())) {
            bills.add(BusinessDataServiceHelper.loadSingle(id, entity));
        }
        for (Object bill : (List<Object>) request.getOrDefault("bills", Collections.emptyList())) {
            bills.add(Store.get().newObject(entity, (Map<String, Object>) bill));
        }
        OperateOption option = OperateOption.create();
        for (Map.Entry<String, Object> variable : ((Map<String, Object>) request.getOrDefault("variables", Collections.emptyMap())).entrySet()) {
            Object value = variable.getValue();
            option.setVariableValue(variable.getKey(), value instanceof String ? (String) value : MAPPER.writeValueAsString(value));
        }
        return TmcOperateServiceHelper.execOperate((String) request.get("operation"), entity, bills.toArray(new DynamicObject[0]), option);
    }
}
