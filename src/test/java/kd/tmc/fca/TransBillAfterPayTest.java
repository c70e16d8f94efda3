/*
 * Tests the operations that run after a transfer bill is paid: cancel pay, pushing receipts for
 * sub-accounts and inner accounts, pushing to internal settlement, and bank send-back. Each case
 * starts from a fresh afterpay.json request and changes records in place through small helpers. It
 * runs the request with RunOperation.run and then checks one of three things: success, the exact
 * ordered list of message texts, or what receipts and stored find in the store afterwards. The
 * helpers return the same request, so their calls can be nested. up moves the bill's records to
 * the upward entity so the same bill 100 can be reused.
 */
package kd.tmc.fca;

import static java.util.Collections.nCopies;
import static java.util.Collections.singletonList;
import static kd.tmc.fca.Requests.entry;
import static kd.tmc.fca.Requests.errors;
import static kd.tmc.fca.Requests.read;
import static kd.tmc.fca.Requests.record;
import static kd.tmc.fca.Requests.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fca.example.RunOperation;

/**
 * After a transfer bill is paid: cancel pay, push receipts, push inner-account receipts,
 * push to internal settlement and bank send-back.
 */
class TransBillAfterPayTest {

    /**
     * Expected refusal text shared by the pushinnercas and pushifm cases; run compares whole
     * strings, so this must match the operation's message character for character.
     */
    private static final String NO_PUSH = "子账户内部账号为空或者“需结算中心内部记账”为否时，无需下推。";

    /**
     * The file is read again on every call, so a change made in one case never carries into the
     * next; only the operation key is replaced.
     */
    private static Map<String, Object> request(String operation) throws Exception {
        Map<String, Object> request = read("afterpay.json");
        request.put("operation", operation);
        return request;
    }

    /**
     * Looks up bill 100 under the downward key; this must happen before up, because afterwards
     * that key is gone from data and the lookup fails.
     */
    private static Map<String, Object> bill(Map<String, Object> request) {
        return record(request, "fca_transdownbill", 100);
    }

    /** Sets a field on both entries of the bill. */
    private static Map<String, Object> entries(Map<String, Object> request, String field, Object value) {
        // Only indexes 0 and 1 are set, so the file's bill needs at least two entries and any
        // later entry is left unchanged.
        entry(bill(request), 0).put(field, value);
        entry(bill(request), 1).put(field, value);
        return request;
    }

    /** Points a stored record at another bill (0: at none). */
    private static void link(Map<String, Object> request, String entity, long id, long billId) {
        // A billId of 0 ties the record to no bill; for example, link(request, "cas_recbill", 200,
        // 0) makes receipt 200 stop counting as bill 100's existing receipt.
        record(request, entity, id).put("sourcebillid", billId);
    }

    private static Map<String, Object> innerBill(String operation) throws Exception {
        Map<String, Object> request = request(operation);
        // Together with the comma-wrapped scope on the next line, this is the setup that lets the
        // inner-account paths run.
        bill(request).put("innerbook", true);
        bill(request).put("linkcasbillscope", ",SUB_INNER_ACCOUNT,");
        return request;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> up(Map<String, Object> request) {
        Map<String, Object> data = (Map<String, Object>) request.get("data");
        // The same list of records moves under the upward key, so record(request,
        // "fca_transupbill", 100) still finds bill 100 with its entries.
        data.put("fca_transupbill", data.remove("fca_transdownbill"));
        request.put("entity", "fca_transupbill");
        return request;
    }

    private static List<String> run(Map<String, Object> request) throws Exception {
        // Only the message texts are kept, so callers compare the full list in order rather than
        // single flags.
        return errors(RunOperation.run(request));
    }

    private static DynamicObjectCollection receipts(String entity) {
        return QueryServiceHelper.query(entity, "sourceentryid,amount,accountbank", new QFilter("sourcebillid", "=", 100L).toArray());
    }

    @Test
    void cancelPayPassesPaidBillWithReceipt() throws Exception {
        assertTrue(RunOperation.run(request("cancelpay")).isSuccess());
    }

    @Test
    void cancelPayNeedsPaidNonBankEntriesWithReceipts() throws Exception {
        Map<String, Object> request = request("cancelpay");
        // Each refusal below uses its own fresh request: entry 1 on the bank channel, both entries
        // failed, and finally no cash bill with receipt 200 detached.
        entry(bill(request), 1).put("paychanel", "bei");
        assertEquals(singletonList("支付渠道是银企互联，不允许进行取消付款操作。"), run(request));

        assertEquals(singletonList("没有符合条件的取消付款明细。"), run(entries(request("cancelpay"), "paystatus", "payfail")));

        request = entries(request("cancelpay"), "iscashbill", false);
        link(request, "cas_recbill", 200, 0);
        assertEquals(singletonList("子账户银行账号付款回单未生成，无法取消付款。"), run(request));
    }

    @Test
    void cancelPayRefusesDownstreamBillsInUse() throws Exception {
        Map<String, Object> request = request("cancelpay");
        record(request, "cas_recbill", 200).put("billstatus", "C");
        // The receipt is set to status C and journal 220 is linked to the bill, so two messages
        // are expected, the journal one before the receipt one.
        link(request, "cas_bankjournal", 220, 100);
        assertEquals(Arrays.asList("“删除日记账”，校验异常：下游单据“RJ-220”已审核，不允许删除。",
                "“删除回单”，校验异常：下游单据“SK-200”已审核，不允许删除。"), run(request));

        request = request("cancelpay");
        // Setting a voucher id on tracker 71 is enough to trigger the voucher refusal for receipt
        // SK-200.
        record(request, "ai_daptracker", 71).put("voucherid", 70);
        assertEquals(singletonList("子账户银行账号收款回单“SK-200”已生成凭证，暂不允许进行取消付款操作。"), run(request));

        // Both flags are set on both entries of an inner-account bill; then handle bill 210 is
        // tied to bill 100.
        request = entries(entries(innerBill("cancelpay"), "isinneracccashbill", true), "isifmbill", true);
        link(request, "ifm_transhandlebill", 210, 100);
        assertEquals(singletonList("付款交易明细已下载对账单，不允许进行取消付款操作。"), run(request));
        // The same request is changed further: the handle bill is approved and bank detail 72 is
        // no longer downloaded, so the expected message moves on to the deletion check for NB-210.
        record(request, "ifm_transhandlebill", 210).put("billstatus", "C");
        record(request, "bei_transdetail", 72).put("isdowntobankstate", false);
        link(request, "cas_bankjournal", 220, 100);
        assertEquals(singletonList("“删除内部金融单据”，校验异常：下游单据“NB-210”已审核，不允许删除。"), run(request));
    }

    @Test
    void pushCasMakesOneReceiptPerPaidEntryOnce() throws Exception {
        // Both entries are marked as lacking receipts and receipt 200 is detached, so the push has
        // two entries to serve.
        Map<String, Object> request = entries(request("pushcas"), "iscashbill", false);
        link(request, "cas_recbill", 200, 0);
        assertTrue(RunOperation.run(request).isSuccess());
        DynamicObjectCollection receipts = receipts("cas_recbill");
        assertEquals(2, receipts.size());
        DynamicObjectCollection entries = stored("fca_transdownbill", 100L).getDynamicObjectCollection("entrys");
        for (int i = 0; i < 2; i++) {
            assertTrue(entries.get(i).getBoolean("iscashbill"));
            assertEquals(entries.get(i).getLong("id"), receipts.get(i).getLong("sourceentryid"));
            // compareTo is used instead of equals so that amounts differing only in scale, such as
            // 100 and 100.00, still count as equal.
            assertEquals(0, entries.get(i).getBigDecimal("transamt").compareTo(receipts.get(i).getBigDecimal("amount")));
        }
        // The second run has no request data; it must be refused because both entries are now
        // marked, and the count staying at 2 shows that no duplicate receipts were made.
        request.remove("data");
        assertEquals(singletonList("划拨单所有分录已生成付款回单。"), run(request));
        assertEquals(2, receipts("cas_recbill").size());
    }

    @Test
    void pushCasSkipsEntriesWithReceiptsAndNeedsPaidBill() throws Exception {
        // For the upward bill, only entry 1 lacks a receipt, so exactly one cas_paybill row is
        // expected, and its source entry must be that entry's id, 102.
        Map<String, Object> request = up(request("pushcas"));
        entry(record(request, "fca_transupbill", 100), 1).put("iscashbill", false);
        assertTrue(RunOperation.run(request).isSuccess());
        DynamicObjectCollection receipts = receipts("cas_paybill");
        assertEquals(1, receipts.size());
        assertEquals(102L, receipts.get(0).getLong("sourceentryid"));

        request = entries(request("pushcas"), "iscashbill", false);
        // With status C the bill is not paid, so the push is refused; the single cas_recbill row
        // left is receipt 200, which is still linked from the file.
        bill(request).put("billstatus", "C");
        assertEquals(singletonList("划拨单非已付款状态。"), run(request));
        assertEquals(1, receipts("cas_recbill").size());
    }

    @Test
    void pushInnerCasNeedsParameterAndInnerBook() throws Exception {
        assertTrue(RunOperation.run(innerBill("pushinnercas")).isSuccess());
        DynamicObjectCollection receipts = receipts("cas_paybill");
        // The two receipts carry accounts 43 and 44 in entry order.
        assertEquals(Arrays.asList(43L, 44L), Arrays.asList(receipts.get(0).getLong("accountbank"), receipts.get(1).getLong("accountbank")));
        for (DynamicObject entry : stored("fca_transdownbill", 100L).getDynamicObjectCollection("entrys")) {
            assertTrue(entry.getBoolean("isinneracccashbill"));
        }

        Map<String, Object> request = innerBill("pushinnercas");
        record(request, "bos_sysparameter", 5).put("value", false);
        // With system parameter 5 off, the refusal is repeated once for each of the two entries.
        assertEquals(nCopies(2, "启用展示内部金融机构开立的内部账户才允许下推。"), run(request));

        request = innerBill("pushinnercas");
        bill(request).put("innerbook", false);
        assertEquals(singletonList(NO_PUSH), run(request));
        assertTrue(receipts("cas_paybill").isEmpty());
    }

    @Test
    void pushIfmNeedsInnerAccountBillWithoutSettlement() throws Exception {
        assertTrue(RunOperation.run(innerBill("pushifm")).isSuccess());

        Map<String, Object> request = innerBill("pushifm");
        // Both entries already have internal settlement, so the push is refused.
        entries(request, "isifmbill", true);
        assertEquals(singletonList("划拨单已生成内部结算。"), run(request));

        // A plain bill without an inner book is refused with the no-push text, and so is one with
        // an empty entry list.
        assertEquals(singletonList(NO_PUSH), run(request("pushifm")));
        request = request("pushifm");
        bill(request).put("entrys", Collections.emptyList());
        assertEquals(singletonList(NO_PUSH), run(request));
    }

    /**
     * Sets up a send-back that passes: status D, entry 1 on the bank channel with a failed
     * payment, and isbitback given as 1 or 0.
     */
    private static Map<String, Object> bitBack(boolean variable) throws Exception {
        Map<String, Object> request = request("bitback");
        bill(request).put("billstatus", "D");
        entry(bill(request), 1).put("paychanel", "bei");
        entry(bill(request), 1).put("paystatus", "payfail");
        request.put("variables", Collections.singletonMap("isbitback", variable ? 1 : 0));
        return request;
    }

    @Test
    void bitBackNeedsPayingBillWithFailedBankEntry() throws Exception {
        assertTrue(RunOperation.run(bitBack(true)).isSuccess());
        assertEquals(singletonList("请通过银行下拨单操作打回。"), run(bitBack(false)));
        // Each row holds the field to change, its value and the message suffix; the suffix is
        // checked after the downward bill's label and number.
        String[][] cases = {{"billstatus", "C", "的单据状态不是付款处理中，不允许打回。"}, {"isrepulsed", "1", "已经是银企打回状态，不允许重复打回。"},
                {"repulsedreason", "R", "已存在打回意见，不允许重复打回。"}, {"paystatus", "init", "不存在支付渠道为银企互联且付款状态为交易失败的明细，不允许打回。"}};
        for (String[] c : cases) {
            Map<String, Object> request = bitBack(true);
            ("paystatus".equals(c[0]) ? entry(bill(request), 1) : bill(request)).put(c[0], c[1]);
            assertEquals(singletonList("下拨单[XB-100]" + c[2]), run(request));
        }
        // On the upward entity the same refusal carries the upward bill's label in place of the
        // downward one.
        Map<String, Object> request = up(bitBack(true));
        record(request, "fca_transupbill", 100).put("billstatus", "C");
        assertEquals(singletonList("上划单[XB-100]的单据状态不是付款处理中，不允许打回。"), run(request));
    }
}
