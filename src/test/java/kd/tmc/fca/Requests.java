package kd.tmc.fca;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Test requests: a request file of the example's form read from src/test/resources/data, the
 * records in it that a test changes before running it, and the store and messages after.
 */
public final class Requests {

    private Requests() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(String name) throws IOException {
        try (InputStream in = Requests.class.getResourceAsStream("/data/" + name)) {
            return new ObjectMapper().readValue(in, Map.class);
        }
    }

    /** The record of that entity and id in the request's data, to change before the run. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> record(Map<String, Object> request, String entity, long id) {
        List<Map<String, Object>> records = ((Map<String, List<Map<String, Object>>>) request.get("data")).get(entity);
        return records.stream().filter(r -> ((Number) r.get("id")).longValue() == id).findFirst().orElseThrow(IllegalArgumentException::new);
    }

    /** The entry row at that index of a record or new bill. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> entry(Map<String, Object> bill, int index) {
        return ((List<Map<String, Object>>) bill.get("entrys")).get(index);
    }

    public static DynamicObject stored(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    public static List<String> errors(OperationResult result) {
        return result.getMessages().stream().map(OperationResult.Message::getText).collect(Collectors.toList());
    }
}
