/*
 * Tests pay and commitbei on transfer bills built from pay.json. request moves the file's bill
 * data to the target entity and, for commitbei, puts both entries on the bank channel. bill and
 * storedBill find bill 100 under that same entity. refused runs a request, checks the exact
 * ordered messages, and checks that the stored bill status was not changed. Successful cases check
 * the status, bank scope and the pay fields written on each entry.
 */
package kd.tmc.fca;

import static kd.tmc.fca.Requests.entry;
import static kd.tmc.fca.Requests.errors;
import static kd.tmc.fca.Requests.read;
import static kd.tmc.fca.Requests.record;
import static kd.tmc.fca.Requests.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fca.example.RunOperation;

/**
 * Paying transfer bills and submitting them to the bank.
 */
class TransBillPayTest {

    /**
     * The key pay.json uses for its bill records; request moves them to whichever entity is under
     * test.
     */
    private static final String DOWN = "fca_transdownbill";

    /** pay.json run as that operation on that entity; for commitbei both entries go by the bank channel. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> request(String operation, String entity) throws Exception {
        Map<String, Object> request = read("pay.json");
        request.put("operation", operation);
        request.put("entity", entity);
        Map<String, Object> data = (Map<String, Object>) request.get("data");
        // When the entity is DOWN itself, this puts the same list straight back.
        data.put(entity, data.remove(DOWN));
        if ("commitbei".equals(operation)) {
            entry(bill(request), 0).put("paychanel", "bei");
            entry(bill(request), 1).put("paychanel", "bei");
        }
        return request;
    }

    private static Map<String, Object> bill(Map<String, Object> request) {
        // Looks up by the request's entity, so the same helper serves both the downward and the
        // upward bill.
        return record(request, (String) request.get("entity"), 100);
    }

    private static DynamicObject storedBill(Map<String, Object> request) {
        return stored((String) request.get("entity"), 100L);
    }

    /** Runs the request, expects exactly those messages and the bill's status left as it was. */
    private static void refused(Map<String, Object> request, String... messages) throws Exception {
        // The status is read from the request before the run, and the stored bill must still carry
        // it afterwards, which shows a refused pay left the bill as it was.
        Object status = bill(request).get("billstatus");
        assertEquals(Arrays.asList(messages), errors(RunOperation.run(request)));
        assertEquals(status, storedBill(request).getString("billstatus"));
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    @Test
    void payMarksEntriesPaid() throws Exception {
        Map<String, Object> request = request("pay", DOWN);
        long before = System.currentTimeMillis() - 1000;
        assertTrue(RunOperation.run(request).isSuccess());
        DynamicObject bill = storedBill(request);
        assertEquals("E", bill.getString("billstatus"));
        assertEquals(",SUB_ACCOUNT,", bill.getString("linkcasbillscope"));
        for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
            assertEquals("paysuccess", entry.getString("paystatus"));
            assertEquals("2026-12-15", day(entry.getDate("paydate")));
            long submitted = entry.getDate("submitpaytime").getTime();
            assertTrue(submitted >= before && submitted <= System.currentTimeMillis());
            assertEquals(1L, entry.getDynamicObject("payuser").getPkValue());
        }
    }

    @Test
    void payDateIsTodayOrTheSourceDetailsDate() throws Exception {
        Map<String, Object> request = request("pay", DOWN);
        request.remove("variables");
        assertTrue(RunOperation.run(request).isSuccess());
        assertEquals(LocalDate.now().toString(), day(storedBill(request).getDynamicObjectCollection("entrys").get(0).getDate("paydate")));

        request = request("pay", DOWN);
        // A passive bill with source detail 300 takes both its pay date and its submit time from
        // that detail.
        bill(request).put("sourcetype", "paypassive");
        bill(request).put("sourcebillid", 300);
        assertTrue(RunOperation.run(request).isSuccess());
        for (DynamicObject entry : storedBill(request).getDynamicObjectCollection("entrys")) {
            assertEquals("2026-12-01", day(entry.getDate("paydate")));
            assertEquals("2026-12-01 09:30:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(entry.getDate("submitpaytime")));
        }
    }

    @Test
    void commitbeiPassesCompleteBankData() throws Exception {
        Map<String, Object> request = request("commitbei", DOWN);
        assertTrue(RunOperation.run(request).isSuccess());
    }

    @Test
    void payRefusesBillsNotReady() throws Exception {
        Map<String, Object> request = request("pay", DOWN);
        bill(request).put("billstatus", "A");
        refused(request, "单据状态不是已审核，无法付款。");

        request = request("pay", DOWN);
        record(request, "fca_acctgroup", 50).put("enable", false);
        refused(request, "母子组已经禁用。");

        request = request("pay", DOWN);
        record(request, "bd_accountbanks", 42).put("acctstatus", "closed");
        refused(request, "子账户（6222000042）账户状态为已销户，无法操作。");

        request = request("pay", DOWN);
        // With parameter 400 on, a matched bill is required; the refused run leaves the request as
        // it was, so setting matchflag "1" on it then lets the pay succeed.
        record(request, "bos_sysparameter", 400).put("value", true);
        refused(request, "需匹配交易明细才允许确认付款。");
        bill(request).put("matchflag", "1");
        assertTrue(RunOperation.run(request).isSuccess());
    }

    @Test
    void payComparesWithTheSourceApplyBill() throws Exception {
        Map<String, Object> request = request("pay", DOWN);
        // A generated bill is checked against apply bill 200 and entry 201, one field at a time:
        // amount 120 against the limit of 100, then status B, then currency 21.
        bill(request).put("sourcetype", "generate");
        bill(request).put("sourcebillid", 200);
        entry(bill(request), 0).put("e_sourcebillentryid", 201);
        entry(bill(request), 0).put("transamt", 120);
        refused(request, "明细第“1”条“划拨金额”应“小于等于”“100.00”。");

        entry(bill(request), 0).put("transamt", 100);
        record(request, "fca_applytransdownbill", 200).put("billstatus", "B");
        refused(request, "源单“单据状态”应“等于”“已审核”。");

        record(request, "fca_applytransdownbill", 200).put("billstatus", "C");
        record(request, "fca_applytransdownbill", 200).put("currency", 21);
        refused(request, "“币种”应“等于”“美元”。");
    }

    @Test
    void entryRuleNeedsAnEntryToPayWithAPositiveAmount() throws Exception {
        Map<String, Object> request = request("pay", DOWN);
        // With entry 0 already paid and entry 1 discarded, no entry is left to pay.
        entry(bill(request), 0).put("paystatus", "paysuccess");
        entry(bill(request), 1).put("state", "discard");
        refused(request, "没有待付款的划拨明细。");

        request = request("pay", DOWN);
        // The message counts rows from 1, so index 1 is reported as row 2.
        entry(bill(request), 1).put("transamt", 0);
        refused(request, "第2行划拨明细的划拨金额必须大于0。");
    }

    @Test
    void payChannelPerOperation() throws Exception {
        Map<String, Object> request = request("pay", DOWN);
        entry(bill(request), 1).put("paychanel", "bei");
        refused(request, "第2行划拨明细的支付渠道是银企互联，请通过提交银企付款。");

        request = request("commitbei", DOWN);
        entry(bill(request), 0).put("paychanel", "");
        refused(request, "第1行划拨明细的支付渠道不是银企互联，不能提交银企。");
    }

    @Test
    void commitbeiRefusesIncompleteBankData() throws Exception {
        Map<String, Object> request = request("commitbei", DOWN);
        entry(bill(request), 0).remove("entryprovince");
        entry(bill(request), 0).remove("entrycity");
        refused(request, "银行账户【A1】的开户行缺少【省份信息、城市信息】，请先完善“合作金融机构”基础资料。");

        request = request("commitbei", DOWN);
        ((List<?>) bill(request).get("entrys")).remove(1);
        record(request, "bd_finorginfo", 32).remove("union_number");
        record(request, "bd_finorginfo", 32).remove("bebank");
        refused(request, "银行账户【A1】的开户行缺少【联行号、行名行号】，请先完善“合作金融机构”基础资料。");

        request = request("commitbei", "fca_transupbill");
        // Only the upward bill is tested for an empty parent country here.
        bill(request).remove("country");
        refused(request, "母账户开户行国家地区为空，不能提交银企。");
    }

    @Test
    void commitbeiRefusesMatchedPassiveOrProcessingEntries() throws Exception {
        Map<String, Object> request = request("commitbei", DOWN);
        entry(bill(request), 0).put("entrymatchflag", "1");
        refused(request, "待付款的第1行划拨明细分录已匹配交易明细，不支持提交银企，请确认。若匹配有误，请先前往“资金结算/出纳>智能收付”操作“取消匹配＂。");

        request = request("commitbei", DOWN);
        // A pay flag of 33 is what this case uses to make the bill count as a passive payment.
        bill(request).put("payflag", 33);
        refused(request, "被动付款不能提交银企。");

        request = request("commitbei", DOWN);
        entry(bill(request), 1).put("paystatus", "beiproc");
        refused(request, "第2行划拨明细正在银企处理中，不允许重复提交。");
    }

    @Test
    void byAutoTransSkipsTheChecks() throws Exception {
        Map<String, Object> request = request("pay", DOWN);
        bill(request).put("billstatus", "A");
        entry(bill(request), 1).put("paychanel", "bei");
        @SuppressWarnings("unchecked")
        Map<String, Object> variables = (Map<String, Object>) request.get("variables");
        // The string "true" in byAutoTrans skips both the status check and the channel check, so a
        // bill in status A with a bank entry still ends at E.
        variables.put("byAutoTrans", "true");
        assertTrue(RunOperation.run(request).isSuccess());
        assertEquals("E", storedBill(request).getString("billstatus"));
    }

    @Test
    void frozenParentRefusedOnDownBillsOnly() throws Exception {
        Map<String, Object> request = request("pay", DOWN);
        // A frozen parent account 40 refuses the downward bill, while the upward bill with the
        // same freeze passes.
        record(request, "bd_accountbanks", 40).put("acctstatus", "freeze");
        refused(request, "母账户（6222000040）账户状态为冻结，无法操作。");

        request = request("pay", "fca_transupbill");
        record(request, "bd_accountbanks", 40).put("acctstatus", "freeze");
        assertTrue(RunOperation.run(request).isSuccess());
    }
}
