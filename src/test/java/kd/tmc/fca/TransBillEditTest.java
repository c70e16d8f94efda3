/*
 * Tests save, submit, discard and discarddetail on transfer bills from transbill.json. Requests
 * come in two shapes. Read as is, the file carries a new bill under "bills" that save inserts with
 * bill number HB-NEW, which savedBill then looks up. onStored instead drops the new bills and
 * targets stored bill 800 by id. After each run, the test loads the bill, and where needed bank
 * detail 700, and checks derived fields: match amounts and flags, account group, bank scope, book
 * dates, use org, inner-account bank and discard marks.
 */
package kd.tmc.fca;

import static kd.tmc.fca.Requests.entry;
import static kd.tmc.fca.Requests.read;
import static kd.tmc.fca.Requests.record;
import static kd.tmc.fca.Requests.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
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
 * Saving, submitting, discarding and discarding rows of transfer bills.
 */
class TransBillEditTest {

    /**
     * Removing "bills" keeps save from inserting a new bill, so the operation acts only on the
     * listed id 800.
     */
    private static Map<String, Object> onStored(String operation) throws Exception {
        Map<String, Object> request = read("transbill.json");
        request.remove("bills");
        request.put("operation", operation);
        request.put("ids", Collections.singletonList(800));
        return request;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> newBill(Map<String, Object> request) {
        // The first new bill under "bills"; changes made here shape the bill that save inserts.
        return (Map<String, Object>) ((List<?>) request.get("bills")).get(0);
    }

    private static DynamicObject savedBill(String entity) {
        // The query returns only the id column, so the full bill with its entries is then loaded
        // by that id; this relies on HB-NEW being unique among bills of the entity.
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter("billno", "=", "HB-NEW").toArray());
        return stored(entity, row.get("id"));
    }

    private static void assertAmount(String expected, DynamicObject object, String field) {
        // Compared with compareTo so that "100" equals 100.00 whatever the scale; the field name
        // is used as the failure message.
        assertEquals(0, new BigDecimal(expected).compareTo(object.getBigDecimal(field)), field);
    }

    private static long id(DynamicObject object, String field) {
        DynamicObject value = object.getDynamicObject(field);
        // A missing reference gives 0 rather than null, so tests can compare plain longs.
        return value == null ? 0L : (Long) value.getPkValue();
    }

    @Test
    void saveFillsPushBillAndWritesDetail() throws Exception {
        // The unchanged file describes a bill made from a transaction detail; it is saved fully
        // matched, with 100 matched and 0 unmatched.
        assertTrue(RunOperation.run(read("transbill.json")).isSuccess());
        DynamicObject bill = savedBill("fca_transdownbill");
        assertAmount("100", bill, "amount");
        assertAmount("100", bill, "matchamount");
        assertAmount("0", bill, "unmatchamount");
        assertEquals("1", bill.getString("matchflag"));
        assertEquals(50L, id(bill, "acctgrpid"));
        assertEquals(",SUB_ACCOUNT,", bill.getString("linkcasbillscope"));
        assertEquals("2026-12-10", new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("transbillbookdate")));
        DynamicObject entry = bill.getDynamicObjectCollection("entrys").get(0);
        assertEquals("1", entry.getString("entrymatchflag"));
        assertAmount("100", entry, "entrymatchamount");
        assertEquals(11L, id(entry, "e_useorg"));
        assertEquals(12L, id(entry, "subacct_company"));
        assertEquals(43L, id(entry, "inneracctbank"));
        assertEquals(bill.getDate("transbillbookdate"), entry.getDate("bookdate"));
        // Saving writes back into detail 700 which bill and entry received it, along with the rule
        // way, rule name and direction.
        DynamicObject detail = stored("bei_transdetail_cas", 700L);
        assertEquals("fca_transdownbill", detail.getString("recedbilltype"));
        assertEquals("HB-NEW", detail.getString("recedbillnumber"));
        assertEquals(bill.getPkValue(), detail.getLong("recedbillid"));
        assertEquals(entry.getPkValue(), detail.getLong("recedbillentryid"));
        assertEquals("rule", detail.getString("ruleWay"));
        assertEquals("R1", detail.getString("ruleName"));
        assertEquals("pay", detail.getString("way"));
    }

    @Test
    void saveByHandAndManualBill() throws Exception {
        Map<String, Object> request = read("transbill.json");
        request.put("entity", "fca_transupbill");
        Map<String, Object> hand = new HashMap<>();
        // The hand-entered values are mapped onto the entry: sonacct 42 becomes subacct and
        // e_remark becomes remark, and the detail is then marked as hand and rec.
        hand.put("sonacct", 42);
        hand.put("e_remark", "x");
        request.put("variables", Collections.singletonMap("returnDataByOpHand", hand));
        assertTrue(RunOperation.run(request).isSuccess());
        DynamicObject entry = savedBill("fca_transupbill").getDynamicObjectCollection("entrys").get(0);
        assertEquals(42L, id(entry, "subacct"));
        assertEquals("x", entry.getString("remark"));
        DynamicObject detail = stored("bei_transdetail_cas", 700L);
        assertEquals("hand", detail.getString("ruleWay"));
        assertEquals("rec", detail.getString("way"));

        request = read("transbill.json");
        // Without a source type the bill counts as manual: it is unmatched, with all 100 left
        // open, its bank comes from account 40, and detail 700 is not written back.
        newBill(request).remove("sourcetype");
        newBill(request).put("accountbank", 40);
        assertTrue(RunOperation.run(request).isSuccess());
        DynamicObject bill = savedBill("fca_transdownbill");
        assertEquals("0", bill.getString("matchflag"));
        assertAmount("100", bill, "unmatchamount");
        assertEquals(30L, id(bill, "bank"));
        assertEquals("", stored("bei_transdetail_cas", 700L).getString("recedbilltype"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void storedBillSkipsPushFillAndUseOrgAndInnerAccountFollowTheGroup() throws Exception {
        Map<String, Object> request = onStored("save");
        // Saving an existing passive bill keeps the match flag at "1" but leaves the group and the
        // entry's use org empty and does not touch detail 700.
        record(request, "fca_transdownbill", 800).put("sourcetype", "paypassive");
        record(request, "fca_transdownbill", 800).put("sourcebillid", 700);
        assertTrue(RunOperation.run(request).isSuccess());
        DynamicObject bill = stored("fca_transdownbill", 800L);
        assertEquals("1", bill.getString("matchflag"));
        assertNull(bill.getDynamicObject("acctgrpid"));
        assertNull(bill.getDynamicObjectCollection("entrys").get(0).getDynamicObject("e_useorg"));
        assertEquals("", stored("bei_transdetail_cas", 700L).getString("recedbilltype"));

        request = read("transbill.json");
        // Once inner account 60's currency is set to 21, the inner-account bank stays empty while
        // the use org is still filled from the group.
        record(request, "ifm_inneracct", 60).put("currency", Collections.singletonList(21));
        assertTrue(RunOperation.run(request).isSuccess());
        DynamicObject entry = savedBill("fca_transdownbill").getDynamicObjectCollection("entrys").get(0);
        assertEquals(11L, id(entry, "e_useorg"));
        assertNull(entry.getDynamicObject("inneracctbank"));

        request = read("transbill.json");
        // The row is copied into a new map so that changing its id to 52 leaves group 50's first
        // row unchanged; even with a second row added, use org 11 and bank 43 are still found.
        Map<String, Object> row = new HashMap<>(entry(record(request, "fca_acctgroup", 50), 0));
        row.put("id", 52);
        ((List<Object>) record(request, "fca_acctgroup", 50).get("entrys")).add(row);
        assertTrue(RunOperation.run(request).isSuccess());
        entry = savedBill("fca_transdownbill").getDynamicObjectCollection("entrys").get(0);
        assertEquals(11L, id(entry, "e_useorg"));
        assertEquals(43L, id(entry, "inneracctbank"));
    }

    @Test
    void submitFillsBankScopeAndTotal() throws Exception {
        // On submit the total is recomputed, and because nothing is matched, all of it is left
        // unmatched.
        assertTrue(RunOperation.run(onStored("submit")).isSuccess());
        DynamicObject bill = stored("fca_transdownbill", 800L);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(30L, id(bill, "bank"));
        assertEquals(",SUB_ACCOUNT,SUB_INNER_ACCOUNT,", bill.getString("linkcasbillscope"));
        assertAmount("550", bill, "amount");
        assertAmount("550", bill, "unmatchamount");
    }

    @Test
    void discardMarksBillAndRowsUnmatched() throws Exception {
        // Discarding sets status F on the bill and the unmatched flag "2" on the bill and on every
        // entry.
        assertTrue(RunOperation.run(onStored("discard")).isSuccess());
        DynamicObject bill = stored("fca_transdownbill", 800L);
        assertEquals("F", bill.getString("billstatus"));
        assertEquals("2", bill.getString("matchflag"));
        for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
            assertEquals("2", entry.getString("entrymatchflag"));
        }
    }

    @Test
    void discardDetailDiscardsChosenRows() throws Exception {
        Map<String, Object> request = onStored("discarddetail");
        record(request, "fca_transdownbill", 800).put("billstatus", "C");
        Map<String, Object> variables = new HashMap<>();
        // discardIndex is a comma-separated list of zero-based row indexes, so rows 0 and 2 are
        // discarded and row 1 is kept.
        variables.put("discardIndex", "0,2");
        variables.put("reason", "dup");
        request.put("variables", variables);
        Date before = new Date();
        assertTrue(RunOperation.run(request).isSuccess());
        DynamicObject bill = stored("fca_transdownbill", 800L);
        // One row is still normal, so the bill moves from C to E, while the bank scope is kept.
        assertEquals("E", bill.getString("billstatus"));
        assertEquals(",SUB_ACCOUNT,SUB_INNER_ACCOUNT,", bill.getString("linkcasbillscope"));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        for (int i : new int[]{0, 2}) {
            DynamicObject entry = entries.get(i);
            assertEquals("discard", entry.getString("state"));
            assertEquals("dup", entry.getString("discard_reason"));
            assertEquals(1L, id(entry, "discard_user"));
            assertEquals("2", entry.getString("entrymatchflag"));
            Date time = entry.getDate("discard_time");
            assertFalse(time.before(before) || time.after(new Date()));
            // The text form must be the yyyyMMdd date of the same discard time.
            assertEquals(new SimpleDateFormat("yyyyMMdd").format(time), entry.getString("discard_time_str"));
        }
        assertEquals("normal", entries.get(1).getString("state"));
    }

    @Test
    void discardDetailStatusFromRemainingRows() throws Exception {
        Map<String, Object> request = onStored("discarddetail");
        // Discarding all three rows ends the bill the same way as a whole-bill discard: status F
        // and flag "2".
        request.put("variables", Collections.singletonMap("discardIndex", "0,1,2"));
        assertTrue(RunOperation.run(request).isSuccess());
        DynamicObject bill = stored("fca_transdownbill", 800L);
        assertEquals("F", bill.getString("billstatus"));
        assertEquals("2", bill.getString("matchflag"));

        request = onStored("discarddetail");
        // The bill starts at D, and the remaining row 2 is set to back; discarding row 0 then sets
        // the status to C, so the new status comes from the rows that remain.
        record(request, "fca_transdownbill", 800).put("billstatus", "D");
        entry(record(request, "fca_transdownbill", 800), 2).put("state", "back");
        request.put("variables", Collections.singletonMap("discardIndex", "0"));
        assertTrue(RunOperation.run(request).isSuccess());
        assertEquals("C", stored("fca_transdownbill", 800L).getString("billstatus"));
    }
}
