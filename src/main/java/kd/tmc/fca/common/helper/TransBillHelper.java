/*
 * Shared lookups for transfer bills: the inner accounts linked to sub-accounts, each inner
 * account's own bank account, the inner-booking test and the linked cash-bill scope test.
 * getInnerAccount builds its outer keys with buildKey, so callers must pass org, company and
 * currency ids in that same order to find an account.
 */
package kd.tmc.fca.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fca.common.enums.LinkSubOrgBillScopeEnum;

/**
 * 划拨单公共方法：内部账户查找、内部记账判断及关联资金账户单据范围判断。
 */
public class TransBillHelper {

    private TransBillHelper() {
    }

    /** 由三个主键拼成内部账户的查找键。 */
    public static String buildKey(String first, String second, String third) {
        // Parts are joined as given, so org 12, company 30 and currency 20 give 12_30_20. A null
        // part becomes the text null.
        return first + "_" + second + "_" + third;
    }

    /**
     * 查询子账户所关联的内部账户：外层键为 buildKey(组织, 公司, 币种)，内部账户的每个币种各一个键；
     * 内层键为子账户主键。
     */
    public static Map<Object, Map<Object, DynamicObject>> getInnerAccount(Set<Object> subAcctIds) {
        DynamicObject[] innerAccounts = TmcDataServiceHelper.load("ifm_inneracct", "org,company,currency,bankacct,accountbank",
                new QFilter[]{new QFilter("bankacct", "in", subAcctIds)});
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = new HashMap<>(16);
        for (DynamicObject innerAccount : innerAccounts) {
            DynamicObject org = innerAccount.getDynamicObject("org");
            DynamicObject company = innerAccount.getDynamicObject("company");
            DynamicObject bankAcct = innerAccount.getDynamicObject("bankacct");
            // Inner accounts lacking an org, a company or a linked bank account are skipped,
            // because all three are needed for the outer and inner keys.
            if (org == null || company == null || bankAcct == null) {
                continue;
            }
            // An inner account with several currencies is filed under one outer key per currency,
            // so it can be reached from each. A later account with the same outer key and bank
            // account replaces the earlier one.
            for (DynamicObject currency : innerAccount.getDynamicObjectCollection("currency")) {
                String key = buildKey(org.getPkValue().toString(), company.getPkValue().toString(), String.valueOf(currency.get("fbasedataid_id")));
                orgInnerAccountMap.computeIfAbsent(key, k -> new HashMap<>(16)).put(bankAcct.getPkValue(), innerAccount);
            }
        }
        return orgInnerAccountMap;
    }

    /** 内部账户主键到其自身银行账户（accountbank）的映射。 */
    public static Map<Object, DynamicObject> getBankAcctByInnerAcct(Set<DynamicObject> innerAccounts) {
        Map<Object, DynamicObject> bankAcctMap = new HashMap<>(innerAccounts.size());
        for (DynamicObject innerAccount : innerAccounts) {
            bankAcctMap.put(innerAccount.getPkValue(), innerAccount.getDynamicObject("accountbank"));
        }
        return bankAcctMap;
    }

    /** “需结算中心内部记账”为是，且每条明细都有子账户内部账号。 */
    public static boolean isInnerAcctTrans(DynamicObject transBill) {
        // When innerbook is false the entries are never read. When innerbook is true, an empty
        // entry list still counts as inner booking.
        return transBill.getBoolean("innerbook") && transBill.getDynamicObjectCollection("entrys").stream()
                .allMatch(entry -> entry.getDynamicObject("inneracctbank") != null);
    }

    /** 关联资金账户单据范围（逗号包围的取值）是否包含该范围。 */
    public static boolean checkLinkGenerateCasBillScope(DynamicObject transBill, LinkSubOrgBillScopeEnum scope) {
        String billScope = transBill.getString("linkcasbillscope");
        // The surrounding commas keep one code from matching inside a longer one, so the stored
        // text must start and end with a comma for any scope to be found.
        return billScope != null && billScope.contains("," + scope.getValue() + ",");
    }
}
