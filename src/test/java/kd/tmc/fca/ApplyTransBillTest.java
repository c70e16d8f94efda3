/*
 * Runs save and submit operations for apply transfer bills through RunOperation, using the fixture
 * request in apply.json. It then reads the stored bills back to check totals, filled inner
 * accounts, account groups, parent accounts and the messages returned when a bill is refused. Each
 * test reads a fresh request and edits its records before running, so fixture ids such as 40 to 60
 * and 300 decide the expected values.
 */
package kd.tmc.fca;

import static kd.tmc.fca.Requests.entry;
import static kd.tmc.fca.Requests.errors;
import static kd.tmc.fca.Requests.read;
import static kd.tmc.fca.Requests.record;
import static kd.tmc.fca.Requests.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fca.example.RunOperation;

/**
 * Saving and submitting apply bills.
 */
class ApplyTransBillTest {

    /**
     * Takes the first bill of the request and sets its bizdate in ISO form. The map is changed in
     * place, so the request itself carries the new date.
     */
    private static Map<String, Object> newBill(Map<String, Object> request, LocalDate bizDate) {
        @SuppressWarnings("unchecked")
        Map<String, Object> bill = ((List<Map<String, Object>>) request.get("bills")).get(0);
        bill.put("bizdate", bizDate.toString());
        return bill;
    }

    private static DynamicObject savedBill() {
        // Looks up the bill saved with number SQ-NEW and loads it in full. Null means the
        // operation stored nothing.
        DynamicObject row = QueryServiceHelper.queryOne("fca_applytransdownbill", "id", new kd.bos.orm.query.QFilter("billno", "=", "SQ-NEW").toArray());
        return row == null ? null : stored("fca_applytransdownbill", row.get("id"));
    }

    /**
     * Turns apply.json into a submit of stored bill 300 by dropping the new bills. For any other
     * entity, the fixture data under fca_applytransdownbill moves to that entity's key, so bill
     * 300 exists there too.
     */
    private static Map<String, Object> submit(String entity) throws Exception {
        Map<String, Object> request = read("apply.json");
        request.remove("bills");
        request.put("operation", "submit");
        request.put("ids", Collections.singletonList(300));
        request.put("entity", entity);
        if (!"fca_applytransdownbill".equals(entity)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) request.get("data");
            data.put(entity, data.remove("fca_applytransdownbill"));
        }
        return request;
    }

    /**
     * After saving, the bill is expected to hold amount 150, transamount 140 and parent org 12.
     * Its first entry should hold inner account 60, and every entry should hold group 50 and
     * parent account 40.
     */
    @Test
    void saveTotalsAndFillsInnerAccountAndGroup() throws Exception {
        Map<String, Object> request = read("apply.json");
        newBill(request, LocalDate.now());
        assertTrue(RunOperation.run(request).isSuccess());
        DynamicObject bill = savedBill();
        assertEquals(0, new BigDecimal("150").compareTo(bill.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("140").compareTo(bill.getBigDecimal("transamount")));
        assertEquals(12L, bill.getDynamicObject("parentorg").getPkValue());
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        assertEquals(60L, entries.get(0).getDynamicObject("inneracct").getPkValue());
        for (DynamicObject entry : entries) {
            assertEquals(50L, entry.getDynamicObject("acctgrp").getPkValue());
            assertEquals(40L, entry.getDynamicObject("pbankacct").getPkValue());
        }
    }

    /**
     * A bizdate of tomorrow is refused with the date message and stores nothing. The same request
     * saved as an up apply bill succeeds and leaves acctgrp at 0 on the first entry row queried.
     */
    @Test
    void saveRefusesFutureDateAndUpBillsSkipTheMatch() throws Exception {
        Map<String, Object> request = read("apply.json");
        newBill(request, LocalDate.now().plusDays(1));
        OperationResult result = RunOperation.run(request);
        assertEquals(Collections.singletonList("“申请日期”应早于或等于当前日期。"), errors(result));
        assertNull(savedBill());

        request = read("apply.json");
        newBill(request, LocalDate.now());
        request.put("entity", "fca_applytransupbill");
        assertTrue(RunOperation.run(request).isSuccess());
        DynamicObject row = QueryServiceHelper.queryOne("fca_applytransupbill", "entrys.acctgrp", new kd.bos.orm.query.QFilter("billno", "=", "SQ-NEW").toArray());
        assertEquals(0L, row.getLong("entrys.acctgrp"));
    }

    /**
     * In the first case, inner account 60 gets currency list 21 only, so it is not filled in, and
     * removing group 50's second entry leaves entry 1 without a group. In the second case, that
     * removed entry moves to group 55, so entry 1 gets group 55 and parent account 43 while entry
     * 0 keeps 50 and 40.
     */
    @Test
    @SuppressWarnings("unchecked")
    void saveDropsInnerAccountWithoutBillCurrencyAndMatchesEachEntrysOwnGroup() throws Exception {
        Map<String, Object> request = read("apply.json");
        newBill(request, LocalDate.now());
        record(request, "ifm_inneracct", 60).put("currency", Collections.singletonList(21));
        ((List<?>) record(request, "fca_acctgroup", 50).get("entrys")).remove(1);
        assertTrue(RunOperation.run(request).isSuccess());
        DynamicObjectCollection entries = savedBill().getDynamicObjectCollection("entrys");
        assertNull(entries.get(0).getDynamicObject("inneracct"));
        assertEquals(50L, entries.get(0).getDynamicObject("acctgrp").getPkValue());
        assertNull(entries.get(1).getDynamicObject("acctgrp"));

        request = read("apply.json");
        newBill(request, LocalDate.now());
        ((List<Object>) record(request, "fca_acctgroup", 55).get("entrys")).add(((List<?>) record(request, "fca_acctgroup", 50).get("entrys")).remove(1));
        assertTrue(RunOperation.run(request).isSuccess());
        entries = savedBill().getDynamicObjectCollection("entrys");
        assertEquals(50L, entries.get(0).getLong("acctgrp_id"));
        assertEquals(40L, entries.get(0).getLong("pbankacct_id"));
        assertEquals(55L, entries.get(1).getLong("acctgrp_id"));
        assertEquals(43L, entries.get(1).getLong("pbankacct_id"));
    }

    /**
     * Submitting bill 300 is expected to set billstatus B and leave one entry with transamt 100,
     * with amount and transamount both 100.
     */
    @Test
    void submitKeepsPositiveEntries() throws Exception {
        assertTrue(RunOperation.run(submit("fca_applytransdownbill")).isSuccess());
        DynamicObject bill = stored("fca_applytransdownbill", 300L);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("transamount")));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        assertEquals(1, entries.size());
        assertEquals(0, new BigDecimal("100").compareTo(entries.get(0).getBigDecimal("transamt")));
    }

    /**
     * Three refusals, each on a fresh request: status already B, parentorg removed (the stored
     * bill stays A), and amount 0.
     */
    @Test
    void submitRefusesBillsNotReady() throws Exception {
        Map<String, Object> request = submit("fca_applytransdownbill");
        record(request, "fca_applytransdownbill", 300).put("billstatus", "B");
        assertEquals(Collections.singletonList("只有暂存状态的单据才能提交。"), errors(RunOperation.run(request)));

        request = submit("fca_applytransdownbill");
        record(request, "fca_applytransdownbill", 300).remove("parentorg");
        assertEquals(Collections.singletonList("母账户资金组织不能为空。"), errors(RunOperation.run(request)));
        assertEquals("A", stored("fca_applytransdownbill", 300L).getString("billstatus"));

        request = submit("fca_applytransdownbill");
        record(request, "fca_applytransdownbill", 300).put("amount", 0);
        assertEquals(Collections.singletonList("申请总金额必须大于0。"), errors(RunOperation.run(request)));
    }

    /**
     * Closing account 42 returns three copies of the closed-account message. Pointing entry 0 at
     * sub-account 41 breaks the rule that the bill's bank accounts must be either all linked to
     * inner accounts or none.
     */
    @Test
    void submitChecksAccounts() throws Exception {
        Map<String, Object> request = submit("fca_applytransdownbill");
        record(request, "bd_accountbanks", 42).put("acctstatus", "closed");
        assertEquals(Collections.nCopies(3, "子账户（6200042）账户状态为已销户，无法操作。"), errors(RunOperation.run(request)));

        request = submit("fca_applytransdownbill");
        entry(record(request, "fca_applytransdownbill", 300), 0).put("subacct", 41);
        assertEquals(Collections.singletonList("划拨单内银行账户必须全部与内部账户有关或者全部无关。"), errors(RunOperation.run(request)));
    }

    /**
     * A frozen parent account 40 blocks the down apply bill, while the up apply bill still
     * submits.
     */
    @Test
    void frozenParentAccountRefusedOnDownBillsOnly() throws Exception {
        Map<String, Object> request = submit("fca_applytransdownbill");
        record(request, "bd_accountbanks", 40).put("acctstatus", "freeze");
        assertEquals(Collections.singletonList("母账户（6200040）账户状态为冻结，无法操作。"), errors(RunOperation.run(request)));

        request = submit("fca_applytransupbill");
        record(request, "bd_accountbanks", 40).put("acctstatus", "freeze");
        assertTrue(RunOperation.run(request).isSuccess());
    }
}
