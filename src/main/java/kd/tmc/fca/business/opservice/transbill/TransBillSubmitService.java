/*
 * Reapplies on submit the defaults the save step sets: header match amounts and flags by source
 * type, bank from the entered bank account, link-query scope, book dates, entry match fields, the
 * header total, and missing inner accounts. As in saving, inner accounts for all entries with a
 * sub-account but no inner account are loaded in one batch before the per-bill loop. They are then
 * matched by company, use org and currency. Account groups are not resolved and no write-back
 * links are recorded.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.helper.TransBillHelper;

/**
 * 交易回单提交服务
 */
public class TransBillSubmitService extends AbstractTmcBizOppService {
    private static final Log LOGGER = LogFactory.getLog(TransBillSubmitService.class);

    /**
     * Extends the parent's field list with the source, account, amount, match and bank fields that
     * process uses.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("sourcetype");
        selector.add("inneracctbank");
        selector.add("subacct");
        selector.add("transamt");
        selector.add("amount");
        selector.add("matchamount");
        selector.add("unmatchamount");
        selector.add("matchflag");
        selector.add("entrymatchamount");
        selector.add("entryunmatchamount");
        selector.add("entrymatchflag");
        selector.add("linkcasbillscope");
        selector.add("bank");
        selector.add("accountbank");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        LOGGER.info("TransBillSubmitService begin");
        // Only entries lacking an inner account but holding a sub-account need the lookup; when
        // none do, both maps stay empty and no query runs.
        List<DynamicObject> list = Arrays.stream(dataEntities).map(d -> d.getDynamicObjectCollection("entrys"))
                .flatMap(e -> e.stream().filter(d -> d.getDynamicObject("inneracctbank") == null && d.getDynamicObject("subacct") != null)).collect(Collectors.toList());
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = new HashMap<>(0);
        Map<Object, DynamicObject> innerAcctMap = new HashMap<>(0);
        if (!list.isEmpty()) {
            Set<Object> bankAccountIds = list.stream().map(r -> r.getDynamicObject("subacct").getPkValue()).collect(Collectors.toSet());
            orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
            Set<DynamicObject> innerAccounts = new HashSet<>(16);
            for (Map<Object, DynamicObject> map : orgInnerAccountMap.values()) {
                map.forEach((k, v) -> innerAccounts.add(v));
            }
            innerAcctMap = TransBillHelper.getBankAcctByInnerAcct(innerAccounts);
        }
        for (DynamicObject transBill : dataEntities) {
            String source = transBill.getString("sourcetype");
            // The header match amounts use the entry total that the entry loop writes to amount; a
            // bill with no entries keeps its stored amount.
            DynamicObjectCollection entrys = transBill.getDynamicObjectCollection("entrys");
            BigDecimal payAmount = entrys.isEmpty() ? transBill.getBigDecimal("amount")
                    : entrys.stream().filter(Objects::nonNull).map(o -> o.getBigDecimal("transamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // 付款或收款被动生成，匹配金额等于交易金额，匹配状态等于已匹配
            if (FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(source) || FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(source)){
                transBill.set("matchamount", payAmount);
                transBill.set("unmatchamount", BigDecimal.ZERO);
                transBill.set("matchflag", "1");
            }
            else if (StringUtils.isBlank(transBill.getString("matchflag")) || "0".equals(transBill.getString("matchflag"))) {
                transBill.set("matchamount", BigDecimal.ZERO);
                transBill.set("unmatchamount", payAmount);
                transBill.set("matchflag", "0");
            }
            DynamicObject company = transBill.getDynamicObject("company");
            DynamicObject currency = transBill.getDynamicObject("currency");
            Object manBank = transBill.get("bank");
            DynamicObject manAcctBank = transBill.getDynamicObject("accountbank");
            // Unlike the save step, the bank is written through the bank property using the bank's
            // primary key.
            if (EmptyUtil.isNoEmpty(manAcctBank) && EmptyUtil.isEmpty(manBank)){
                //若输入了银行账号但未输入银行信息，则根据银行账号自动回填银行信息
                transBill.set("bank", manAcctBank.getDynamicObject("bank").getPkValue());
            }
            // 连查范围为空,给单据赋值，无值时，默认为子账户，子内部账户
            // 连查范围 SUB_ACCOUNT 子账户 SUB_INNER_ACCOUNT 子内部账户
            if (EmptyUtil.isEmpty(transBill.getString("linkcasbillscope"))) {
                // An empty scope takes the account group's linksuborgbillscope when that property
                // exists, otherwise both sub-account scopes.
                DynamicObject accountGroup = transBill.getDynamicObject("acctgrpid");
                if(EmptyUtil.isNoEmpty(accountGroup) && accountGroup.containsProperty("linksuborgbillscope")){
                    String billScope = accountGroup.getString("linksuborgbillscope");
                    transBill.set("linkcasbillscope",billScope);
                }else {
                    transBill.set("linkcasbillscope",",SUB_ACCOUNT,SUB_INNER_ACCOUNT,");
                }
            }
            DynamicObjectCollection details = transBill.getDynamicObjectCollection("entrys");
            // Book dates default to the bill date only when empty.
            if(EmptyUtil.isEmpty(transBill.getDate("transbillbookdate"))){
                transBill.set("transbillbookdate",transBill.getDate("transbilldate"));
            }
            for (DynamicObject detail : details) {
                if(EmptyUtil.isEmpty(detail.getDate("bookdate"))){
                    detail.set("bookdate",transBill.getDate("transbilldate"));
                }
            }
            for (DynamicObject detail : details) {
                BigDecimal transAmount = detail.getBigDecimal("transamt");
                // The entry's own sub-account is used, with no single-account override as in the
                // save step.
                DynamicObject subAccount = detail.getDynamicObject("subacct");
                DynamicObject useOrg = detail.getDynamicObject("e_useorg");
                // 付款被动生成时，给单据分录的匹配金额、匹配状态、未匹配金额字段赋值
                if (FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(source) || FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(source)) {
                    detail.set("entrymatchamount", transAmount);
                    detail.set("entryunmatchamount", BigDecimal.ZERO);
                    detail.set("entrymatchflag", "1");
                }
                // 若无值，则默认未匹配
                else if (detail.getString("entrymatchflag") == null ||
                        detail.getString("entrymatchflag").trim().length() < 1 || "0".equals(detail.getString("entrymatchflag"))) {
                    detail.set("entrymatchamount", BigDecimal.ZERO);
                    detail.set("entryunmatchamount", transAmount);
                    detail.set("entrymatchflag", "0");
                }
                // The total is recomputed on each pass with the same result, so the header amount
                // equals the sum of entry transamt after the loop. For example, 200 and 300 give
                // 500.
                BigDecimal amount = details.stream().filter(Objects::nonNull).map(o -> o.getBigDecimal("transamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
                transBill.set("amount", amount);
                // Same conditions as saving: only an empty inner account is filled, and only if
                // the key exists and the inner account's currency list contains the bill currency.
                if (company != null && currency != null && useOrg != null && subAccount != null && detail.get("inneracctbank") == null) {
                    String key = TransBillHelper.buildKey(company.getPkValue().toString(), useOrg.getPkValue().toString(), currency.getPkValue().toString());
                    if (orgInnerAccountMap.containsKey(key)) {
                        DynamicObject innerAccount = orgInnerAccountMap.get(key).get(subAccount.getPkValue());
                        if (innerAccount != null) {
                            DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                            List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
                            if (!currencyIdList.contains(currency.getPkValue())) {
                                innerAccount = null;
                            }
                        }
                        if (innerAccount != null && innerAcctMap != null) {
                            // A bank account missing from innerAcctMap writes null.
                            detail.set("inneracctbank", innerAcctMap.get(innerAccount.getPkValue()));
                        }
                    }
                }
            }
        }
        LOGGER.info("TransBillSubmitService end");
    }
}
