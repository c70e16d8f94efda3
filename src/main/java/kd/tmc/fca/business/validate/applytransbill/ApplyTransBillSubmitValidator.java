/*
 * Checks bills of the apply-transfer kind before they are submitted: each bill must still be in
 * the saved state, must have a parent-account organization and a currency, and should carry a
 * positive total amount. All entries with a sub-account, across every bill in the batch, are
 * gathered first so that inner accounts are fetched by TransBillHelper in one lookup. That result
 * is then shared by the per-bill loop, which requires a bill's entries to be either all linked to
 * an inner account in the bill's currency or none linked. Each entry's parent and sub bank
 * accounts are also checked for closed or frozen status.
 */
package kd.tmc.fca.business.validate.applytransbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.resource.FcaBizResource;

/**
 * @Description 划拨申请单提交单据校验
 */
public class ApplyTransBillSubmitValidator extends AbstractTmcBizOppValidator {
    /**
     * Adds the header and entry fields read in validate so they are loaded with the bills; a field
     * used there but not listed here may not be present on the data entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("applyamt");
        selector.add("currency");
        selector.add("transamt");
        selector.add("subacct");
        selector.add("pbankacct");
        selector.add("inneracct");
        selector.add("amount");
        selector.add("parentorg");
        selector.add("billstatus");
        return selector;
    }


    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        FcaBizResource fcaBizResource = new FcaBizResource();
        // Flattens the entries of every bill into one list, keeping only entries that have a
        // sub-account, so the inner-account lookup below runs once for the whole batch.
        List<DynamicObject> list = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).map(d -> d.getDynamicObjectCollection("entrys")).flatMap(e -> e.stream().filter(d -> d.getDynamicObject("subacct") != null)).collect(Collectors.toList());
        // Stays empty when no entry has a sub-account, so containsKey below is false for every
        // bill and innerAccountCount stays 0.
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = new HashMap<>(16);
        if (!list.isEmpty()) {
            Set<Object> bankAccountIds = list.stream().map(r -> r.getDynamicObject("subacct").getPkValue()).collect(Collectors.toSet());
            // The result is read as outer key (built by buildKey from parent org, company and
            // currency ids) to a map from sub-account id to its inner account.
            orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
        }
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject applyTransBill = data.getDataEntity();
            DynamicObject company = applyTransBill.getDynamicObject("company");
            String billStatus = applyTransBill.getString("billstatus");
            // A bill not in the saved state gets only this message; continue skips every later
            // check for it.
            if (!billStatus.equals(BillStatusEnum.SAVE.getValue())) {
                addErrorMessage(data, fcaBizResource.getErrorSubstatus());
                continue;
            }
            DynamicObject parentOrg = applyTransBill.getDynamicObject("parentorg");
            if (parentOrg == null) {
                addErrorMessage(data, ResManager.loadKDString("母账户资金组织不能为空。", "ApplyTransBillSubmitValidator_0", "tmc-fca-business"));
                continue;
            }
            DynamicObject currency = applyTransBill.getDynamicObject("currency");
            if (currency == null) {
                addErrorMessage(data, ResManager.loadKDString("币种不能为空。", "ApplyTransBillSubmitValidator_1", "tmc-fca-business"));
                continue;
            }

            DynamicObjectCollection applyTransBillDetl = applyTransBill.getDynamicObjectCollection("entrys");
            BigDecimal applySumAmt = applyTransBill.getBigDecimal("amount");
            // Unlike the checks above there is no continue here, so a zero or negative amount
            // still lets the entry checks run and can add further messages to the same bill.
            if (applySumAmt.compareTo(Constants.ZERO) <= 0) {
                addErrorMessage(data, fcaBizResource.getTipApplysumamtNull());
            }
            // Same key shape as the outer keys of orgInnerAccountMap, so one bill matches only
            // inner accounts under its own parent org, company and currency.
            String key = TransBillHelper.buildKey(parentOrg.getPkValue().toString(), company.getPkValue().toString(), currency.getPkValue().toString());
            int innerAccountCount = 0;
            for (DynamicObject detail : applyTransBillDetl) {
                // An entry counts only when its sub-account has an inner account under this bill's
                // key and that inner account's currency list contains the bill's currency id.
                if (orgInnerAccountMap.containsKey(key) && detail.getDynamicObject("subacct") != null) {
                    DynamicObject innerAccount = orgInnerAccountMap.get(key).get(detail.getDynamicObject("subacct").getPkValue());
                    if (innerAccount != null) {
                        DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                        List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
                        if (currencyIdList.contains(currency.getPkValue())) {
                            innerAccountCount++;
                        }
                    }
                }
                DynamicObject pAccount = detail.getDynamicObject("pbankacct");
                DynamicObject subAccount = detail.getDynamicObject("subacct");
                // Account status is checked for every entry, whether or not it matched an inner
                // account.
                validateAccountStatus(data, pAccount, subAccount);
            }
            // Allows 0 matches or all entries matching; for example, 3 entries with 2 counted
            // gives 2 != 0 and 2 != 3, so the error is added. Entries without a sub-account add to
            // size() but never to the count.
            if (innerAccountCount != 0 && innerAccountCount != applyTransBillDetl.size()) {
                addErrorMessage(data, ResManager.loadKDString("划拨单内银行账户必须全部与内部账户有关或者全部无关。", "AbsTransBillValidator_18", "tmc-fca-business"));
            }
        }
    }

    /**
     * Adds one message per failing rule, so an entry can produce up to two messages. Closed status
     * is rejected for both accounts on any bill type, while frozen status is rejected for the
     * parent account only on fca_applytransdownbill and for the sub-account only on
     * fca_applytransupbill.
     */
    public void validateAccountStatus(ExtendedDataEntity data, DynamicObject pAccount, DynamicObject subAccount) {
        // The entity type name decides which freeze rule applies, since this validator serves both
        // up and down apply bills.
        String entityName = data.getDataEntity().getDataEntityType().getName();
        if (pAccount != null) {
            String pAccountStatus = pAccount.getString("acctstatus");
            if (StringUtils.equals(pAccountStatus, BankAcctStatusEnum.CLOSED.getValue())) {
                addErrorMessage(data, String.format(ResManager.loadKDString("母账户（%1s）账户状态为已销户，无法操作。", "AbsTransBillValidator_23", "tmc-fca-business"), pAccount.getString("bankaccountnumber")));
            }
            // 划拨下拨，母账户需要校验账户状态为冻结
            if (StringUtils.equals(pAccountStatus, BankAcctStatusEnum.FREEZE.getValue()) && StringUtils.equals("fca_applytransdownbill", entityName)) {
                addErrorMessage(data, String.format(ResManager.loadKDString("母账户（%1s）账户状态为冻结，无法操作。", "AbsTransBillValidator_24", "tmc-fca-business"), pAccount.getString("bankaccountnumber")));
            }
        }
        if (subAccount != null) {
            String subAccountStatus = subAccount.getString("acctstatus");
            if (StringUtils.equals(subAccountStatus, BankAcctStatusEnum.CLOSED.getValue())) {
                addErrorMessage(data, String.format(ResManager.loadKDString("子账户（%1s）账户状态为已销户，无法操作。", "AbsTransBillValidator_25", "tmc-fca-business"), subAccount.getString("bankaccountnumber")));
            }
            // 划拨上拨,子账户需要校验账户状态为冻结
            if (StringUtils.equals(subAccountStatus, BankAcctStatusEnum.FREEZE.getValue()) && StringUtils.equals("fca_applytransupbill", entityName)) {
                addErrorMessage(data, String.format(ResManager.loadKDString("子账户（%1s）账户状态为冻结，无法操作。", "AbsTransBillValidator_26", "tmc-fca-business"), subAccount.getString("bankaccountnumber")));
            }
        }
    }
}
