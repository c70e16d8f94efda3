/*
 * Applies payment results from a BillSyncInfoObservable to transfer bills. Each entry whose
 * primary key, as a string, is in the status map gets either its discard fields or its payment
 * fields copied from its DetailStatus. Entries with no status are left as they are but still count
 * when the bill status is recomputed from all entries. All bills are then saved in one call.
 */
package kd.tmc.fca.business.opservice.transbill.observer;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.property.DetailStatus;

/**
 * 付款观察者：把明细状态（付款状态、付款人、付款日期、提交付款时间、对账标记，或作废信息）写回明细，
 * 按明细重算单据状态（全部作废为已作废，未作废明细全部付款成功为已付款，否则付款处理中）并保存。
 */
public class BillPayObserver implements Observer {

    @Override
    public void update(Observable observable, Object arg) {
        // The cast means this observer works only on BillSyncInfoObservable; any other Observable
        // throws ClassCastException.
        BillSyncInfoObservable syncInfo = (BillSyncInfoObservable) observable;
        Map<String, DetailStatus> detailStatusMap = syncInfo.getDetailStatusMap();
        for (DynamicObject bill : syncInfo.getBills()) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                // Keys are the entry primary key as a string, so a Long key 1001 matches the map
                // key "1001".
                DetailStatus detailStatus = detailStatusMap.get(String.valueOf(entry.getPkValue()));
                if (detailStatus == null) {
                    continue;
                }
                // A discard status writes only the discard fields and the pay return info; it
                // leaves paystatus and state untouched.
                if (detailStatus.isDiscard()) {
                    entry.set("discard_reason", detailStatus.getDiscardReason());
                    entry.set("discard_user", detailStatus.getDiscardUser());
                    entry.set("discard_time", detailStatus.getDiscardTime());
                    entry.set("payreturninfo", detailStatus.getPayReturnInfo());
                } else {
                    entry.set("paystatus", detailStatus.getPayStatus());
                    entry.set("payuser", detailStatus.getPayUser());
                    entry.set("paydate", detailStatus.getPayDate());
                    entry.set("submitpaytime", detailStatus.getSubmitPayTime());
                    entry.set("bankcheckflag", detailStatus.getBankcheckflag());
                }
            }
            // This is computed after every entry of the bill is updated, so it sees this round's
            // pay status.
            bill.set("billstatus", getBillStatus(entries));
        }
        // Bills with no matching entry are saved too.
        TmcDataServiceHelper.save(syncInfo.getBills().toArray(new DynamicObject[0]));
    }

    /**
     * Discarded entries are skipped, so with no entries or only discarded ones allDiscard stays
     * true. Example: states normal, normal, discard with both normal rows paid successfully gives
     * paid; one normal row not yet successful gives paying.
     */
    private static String getBillStatus(DynamicObjectCollection entries) {
        boolean allDiscard = true;
        boolean allPaid = true;
        for (DynamicObject entry : entries) {
            if (FcaTransDetailStatusEnum.DISCARD.getValue().equals(entry.getString("state"))) {
                continue;
            }
            allDiscard = false;
            if (!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(entry.getString("paystatus"))) {
                allPaid = false;
            }
        }
        if (allDiscard) {
            return BillStatusEnum.DISCARD.getValue();
        }
        return allPaid ? BillStatusEnum.PAYED.getValue() : BillStatusEnum.PAYING.getValue();
    }
}
