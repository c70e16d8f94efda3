/*
 * Generates receipts for transfer bills. For each bill in scope it builds one receipt per entry
 * that is normal, paid successfully and not yet flagged, then marks that entry. The receipts are
 * saved, then the bill. The innerAccount switch chooses the flag field, the scope check, the
 * target entity and the bank field. Only invoke is overridden, so valid passes every bill.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fca.business.opservice.transbill.tx.AbstractBranchService;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.LinkSubOrgBillScopeEnum;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * 下推回单：对关联资金账户单据范围含子账户（内部账号回单：含子内部账户且为内部记账）的划拨单，
 * 为每条正常、付款成功且未生成回单的明细生成一张回单，并标记该明细已生成回单。
 */
public class CasPushBranch extends AbstractBranchService {

    /**
     * When true, the flag is isinneracccashbill, the scope also needs an inner account transfer,
     * and the bank comes from inneracctbank.
     */
    private final boolean innerAccount;

    public CasPushBranch(boolean innerAccount) {
        this.innerAccount = innerAccount;
    }

    @Override
    public void invoke(List<DynamicObject> bills, Object param) {
        // The flag keeps an entry from getting a second receipt on a later run.
        String flagField = innerAccount ? "isinneracccashbill" : "iscashbill";
        for (DynamicObject bill : bills) {
            String entityName = bill.getDataEntityType().getName();
            boolean inScope = innerAccount
                    ? TransBillHelper.checkLinkGenerateCasBillScope(bill, LinkSubOrgBillScopeEnum.SUB_INNER_ACCOUNT) && TransBillHelper.isInnerAcctTrans(bill)
                    : TransBillHelper.checkLinkGenerateCasBillScope(bill, LinkSubOrgBillScopeEnum.SUB_ACCOUNT);
            if (!inScope) {
                continue;
            }
            String targetEntity = innerAccount ? TransBillPushHelper.getInnerAccTransCasTargetEntityName(entityName)
                    : TransBillPushHelper.getCasTargetEntityName(entityName);
            List<DynamicObject> receipts = new ArrayList<>();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
            // The index gives the 1-based row in the receipt number. Bill TB001 row 3 gives
            // TB001-3, even when earlier rows are skipped.
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                if (!FcaTransDetailStatusEnum.NORMAL.getValue().equals(entry.getString("state"))
                        || !FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(entry.getString("paystatus"))
                        || entry.getBoolean(flagField)) {
                    continue;
                }
                DynamicObject receipt = TmcDataServiceHelper.newDynamicObject(targetEntity);
                receipt.set("billno", bill.getString("billno") + "-" + (i + 1));
                receipt.set("sourcebilltype", entityName);
                receipt.set("sourcebillid", bill.getPkValue());
                receipt.set("sourceentryid", entry.getPkValue());
                receipt.set("amount", entry.getBigDecimal("transamt"));
                receipt.set("accountbank", entry.getDynamicObject(innerAccount ? "inneracctbank" : "subacct"));
                receipt.set("currency", bill.getDynamicObject("currency"));
                receipt.set("company", entry.getDynamicObject("subacct_company"));
                receipt.set("bizdate", entry.getDate("paydate"));
                receipts.add(receipt);
                // The flag is set in memory here and is stored only when the bill is saved below.
                entry.set(flagField, true);
            }
            // A bill with no new receipt is not saved. Receipts are saved before the bill that
            // carries the new flags.
            if (!receipts.isEmpty()) {
                TmcDataServiceHelper.save(receipts.toArray(new DynamicObject[0]));
                TmcDataServiceHelper.save(new DynamicObject[]{bill});
            }
        }
    }
}
