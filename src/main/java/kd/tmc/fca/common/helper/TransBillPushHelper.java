/*
 * Helpers for paying transfer bills and pushing cash receipts: the fields to load, and which cash
 * bill type each kind of receipt becomes. The two mapping methods are mirror images keyed on
 * whether the entity is the up-transfer bill.
 */
package kd.tmc.fca.common.helper;

import java.util.Arrays;
import java.util.List;

/**
 * 划拨单付款及下推回单的公共方法。
 */
public class TransBillPushHelper {

    private TransBillPushHelper() {
    }

    /** 付款及下推回单读取的字段。 */
    public static List<String> buildSelectors() {
        // Returns a fixed-size list from Arrays.asList, so callers cannot add or remove selectors.
        return Arrays.asList("billno", "billstatus", "company", "currency", "sourcetype", "sourcebillid", "acctgrpid",
                "accountbank", "innerbook", "payflag", "transbilldate", "entrys.subacct", "entrys.subacct_company",
                "entrys.inneracctbank", "entrys.transamt", "entrys.state", "entrys.paystatus", "entrys.paychanel",
                "entrys.paydate", "entrys.iscashbill", "entrys.isinneracccashbill", "entrys.isifmbill",
                "entrys.e_sourcebillentryid");
    }

    /** 子账户银行账号回单：上划单为付款单，其余为收款单。 */
    public static String getCasTargetEntityName(String entityName) {
        return "fca_transupbill".equals(entityName) ? "cas_paybill" : "cas_recbill";
    }

    /** 子账户内部账号回单：上划单为收款单，其余为付款单。 */
    public static String getInnerAccTransCasTargetEntityName(String entityName) {
        return "fca_transupbill".equals(entityName) ? "cas_recbill" : "cas_paybill";
    }
}
