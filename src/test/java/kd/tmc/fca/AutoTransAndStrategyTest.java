/*
 * Saves automatic transfer schemes from autotrans.json and transfer strategies from strategy.json
 * through RunOperation. It then checks the execution schema rows written to gl_intellexecschema,
 * the stored strategy and the error texts returned for each bill. strategies builds a request with
 * several bills, so many rule breaks can be asserted in one run, with errors compared in bill
 * order.
 */
package kd.tmc.fca;

import static kd.tmc.fca.Requests.errors;
import static kd.tmc.fca.Requests.read;
import static kd.tmc.fca.Requests.record;
import static kd.tmc.fca.Requests.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fca.example.RunOperation;

/**
 * Saving automatic transfer schemes and transfer strategies.
 */
class AutoTransAndStrategyTest {

    /**
     * Expected lock message. The two %s are filled by String.format with the first and last day of
     * the current month.
     */
    private static final String LOCK = "当前期间“%s~%s”，该划拨策略已存在由资金计划驱动自动下拨的单据，不允许修改“下拨方式”。\n";

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> bills(Map<String, Object> request) {
        return (List<Map<String, Object>>) request.get("bills");
    }

    /** The request's new bill copied once per change, each change a field and its value. */
    private static Map<String, Object> strategies(Object[]... changes) throws Exception {
        // The first fixture bill is removed and serves as the template, so the request holds only
        // one copy per change array. For example, {"istransdown", false} yields one bill with
        // istransdown false. The HashMap copy is shallow, so nested lists are shared between
        // copies.
        Map<String, Object> request = read("strategy.json");
        Map<String, Object> template = bills(request).remove(0);
        for (Object[] change : changes) {
            Map<String, Object> bill = new HashMap<>(template);
            // Each change array must hold field and value pairs, so its length must be even.
            for (int i = 0; i < change.length; i += 2) {
                bill.put((String) change[i], change[i + 1]);
            }
            bills(request).add(bill);
        }
        return request;
    }

    private static List<String> errorsOf(Map<String, Object> request) throws Exception {
        return errors(RunOperation.run(request));
    }

    /**
     * Reads all execution schema rows with the operation entry fields the tests assert on.
     */
    private static DynamicObjectCollection schemas() {
        return QueryServiceHelper.query("gl_intellexecschema", "id,number,status,creator,executor,modifier,responsibleperson,"
                + "operationentry.bussiness,operationentry.oper,operationentry.appid,operationentry.entity,"
                + "operationentry.remark,operationentry.datafilter", null);
    }

    /**
     * Saving AT-1 writes one schema row whose id and number equal the scheme's, with status C,
     * creator 1 and executor 2. Its operation entry runs executetransfer on fca_autotrans with
     * remark c and filter f.
     */
    @Test
    void saveSchemeWritesExecSchema() throws Exception {
        assertTrue(RunOperation.run(read("autotrans.json")).isSuccess());
        Object id = QueryServiceHelper.queryOne("fca_autotrans", "id", new QFilter("number", "=", "AT-1").toArray()).get("id");
        DynamicObject row = schemas().get(0);
        assertEquals(Arrays.asList(id, "AT-1", "C", 1L, 2L, 1L, 1L), Arrays.asList(row.get("id"), row.get("number"), row.get("status"),
                row.getLong("creator"), row.getLong("executor"), row.getLong("modifier"), row.getLong("responsibleperson")));
        assertEquals(Arrays.asList("fca_autotrans", "executetransfer", "/WJL3RFSDXE9", "fca_autotrans", "c", "f"),
                Arrays.asList(row.get("operationentry.bussiness"), row.get("operationentry.oper"), row.get("operationentry.appid"),
                        row.get("operationentry.entity"), row.get("operationentry.remark"), row.get("operationentry.datafilter")));
    }

    /**
     * A transdown scheme gets operation execautotrans. Resaving with the schema's id and without
     * fixture data updates the single row in place, and its remark becomes d.
     */
    @Test
    void resaveUpdatesTheRowAndTransdownRunsExecautotrans() throws Exception {
        Map<String, Object> request = read("autotrans.json");
        bills(request).get(0).put("type", "transdown");
        assertTrue(RunOperation.run(request).isSuccess());
        assertEquals("execautotrans", schemas().get(0).get("operationentry.oper"));

        request.remove("data");
        bills(request).get(0).put("id", schemas().get(0).get("id"));
        bills(request).get(0).put("comment", "d");
        assertTrue(RunOperation.run(request).isSuccess());
        assertEquals(1, schemas().size());
        assertEquals("d", schemas().get(0).get("operationentry.remark"));
    }

    /**
     * The fixture strategy saves with downway fpm and plan subject 72.
     */
    @Test
    void saveFpmStrategy() throws Exception {
        assertTrue(RunOperation.run(read("strategy.json")).isSuccess());
        DynamicObject row = QueryServiceHelper.queryOne("fca_transtrategy", "id", new QFilter("number", "=", "TS-NEW").toArray());
        DynamicObject strategy = stored("fca_transtrategy", row.get("id"));
        assertEquals("fpm", strategy.getString("downway"));
        assertEquals(72L, strategy.getDynamicObjectCollection("subject").get(0).getLong("fbasedataid_id"));
    }

    /**
     * Two bills: one with istransdown false and no up direction, and one reusing number TS-80.
     * Each gets its own message.
     */
    @Test
    void numberAndDirectionRules() throws Exception {
        assertEquals(Arrays.asList("上收和下拨至少选择一项，请检查！\n", "编号重复，请检查！\n"),
                errorsOf(strategies(new Object[]{"istransdown", false}, new Object[]{"number", "TS-80"})));
    }

    /**
     * All four bills share up settings with interval 100 and minimum 50. Bill 1 has no upway, bill
     * 2 uses upquota without an amount, bill 3 uses scale with the minimum raised to 100, and bill
     * 4 uses safety without an amount. Bills 1 and 4 also get the interval message, bills 2 and 3
     * do not, and one bill's messages are joined with line breaks.
     */
    @Test
    void upWayRules() throws Exception {
        Object[] up = {"istransdown", false, "istransup", true, "transupint", "100", "minupamt", 50};
        List<String> errors = errorsOf(strategies(up,
                concat(up, "upway", "upquota"), concat(up, "upway", "scale", "minupamt", 100), concat(up, "upway", "safety")));
        assertEquals(Arrays.asList("最小上收金额不能小于上收间隔，请检查！\n没有填写上收方式，请检查！\n",
                "上收方式为上收额度时，上收额度不能为空，请检查！\n", "上收方式为按比例，请填写上收比例，请检查！\n",
                "最小上收金额不能小于上收间隔，请检查！\n上收方式为保底额度，请填写保底额度，请检查！\n"), errors);
    }

    @Test
    void downWayRules() throws Exception {
        // Six bills built from the fpm template. The first repeats strategy 80, whose currency is
        // set to 20. The second adds subject 73 and is refused as non-leaf. The third clears
        // model, report type and subjects. The fourth uses polish with minimum 50 under interval
        // 100 and no balance. The fifth uses downquota without an amount. The sixth points modelid
        // at 79, which has no record.
        Map<String, Object> request = strategies(new Object[0], new Object[]{"subject", Arrays.asList(72, 73)},
                new Object[]{"modelid", null, "reporttypeid", null, "subject", null},
                new Object[]{"downway", "polish", "transdownint", "100", "mindownamt", 50},
                new Object[]{"downway", "downquota"}, new Object[]{"modelid", 79},
                new Object[]{"downway", "downquota", "downquotaamt", 500});
        record(request, "fca_transtrategy", 80).put("currency", 20);
        assertEquals(Arrays.asList("已存在相同配置的划拨策略（编码：TS-80；计划体系：集团计划；编报类型：月报），请确认。\n", "存在非叶子节点的计划科目，请修改。\n",
                "下拨方式为资金计划驱动下拨时，计划体系必录。\n请选择编报类型。\n下拨方式为资金计划驱动下拨时，计划科目必录。\n",
                "最小下拨金额不能小于下拨间隔，请检查！\n下拨方式为保底余额，请填写保底余额，请检查！\n",
                "下拨方式为下拨额度时，下拨额度不能为空，请检查！\n", "计划体系记录不存在。\n"), errorsOf(request));
    }

    /**
     * Strategy 80 is resaved with downway downquota. A log 90 run dated today locks the change
     * with the current month's range, while a run dated the previous month's last day does not.
     * With bill 95 in status F, the change passes even with today's run and downquota is stored.
     */
    @Test
    void downWayOfFpmStrategyLockedWhileItsBillLives() throws Exception {
        LocalDate today = LocalDate.now();
        Map<String, Object> request = strategies(new Object[]{"id", 80, "number", "TS-80", "currency", 21,
                "downway", "downquota", "downquotaamt", 500});
        record(request, "fca_autotranslog", 90).put("excetime", today.toString());
        assertEquals(Collections.singletonList(String.format(LOCK, today.withDayOfMonth(1), today.withDayOfMonth(today.lengthOfMonth()))),
                errorsOf(request));

        record(request, "fca_autotranslog", 90).put("excetime", today.withDayOfMonth(1).minusDays(1).toString());
        assertTrue(RunOperation.run(request).isSuccess());

        record(request, "fca_autotranslog", 90).put("excetime", today.toString());
        record(request, "fca_transdownbill", 95).put("billstatus", "F");
        assertTrue(RunOperation.run(request).isSuccess());
        assertEquals("downquota", stored("fca_transtrategy", 80L).getString("downway"));
    }

    /**
     * Appends the extra field and value pairs to a copy of first, leaving first unchanged for the
     * other bills that reuse it.
     */
    private static Object[] concat(Object[] first, Object... more) {
        Object[] all = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}
