/*
 * Discards chosen entry rows of transfer bills, then recomputes each bill's status from its
 * remaining rows and saves the batch. The operation variable "discardIndex" holds zero-based row
 * positions separated by commas, and "reason" holds the text stamped on each row. The same
 * positions, user and timestamp apply to every bill in the batch. The save operation runs with the
 * variable discardFlag set to "1".
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransMatchFlagEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

public class TransBillDiscardDetailService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("paychanel");
        selector.add("ischangepaych");
        selector.add("entrys,paystatus");
        selector.add("entrys,discard_reason");
        selector.add("entrys,discard_user");
        selector.add("entrys,discard_time");
        selector.add("entrys,discard_time_str");
        selector.add("entrys,state");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 行作废
        String[] discardIndexs = ((String)operationVariable.get("discardIndex")).split(",");
        String reason = (String) operationVariable.get("reason");
        // The map is used only as a set of row positions, so a repeated index collapses to one
        // entry; text that is not an integer makes Integer.valueOf throw before any row is
        // changed.
        Map<Integer, Void> discardIndexMap = new HashMap<>(discardIndexs.length);
        Date currTime = new Date();
        // The user is loaded once per call, so every row discarded here shares the same user and
        // time.
        DynamicObject discardUser = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user");
        for (String discardIndex : discardIndexs) {
            discardIndexMap.put(Integer.valueOf(discardIndex), null);
        }
        for (DynamicObject data : dataEntities) {
            String status = data.getString("billstatus");
            boolean isAllDiscard = true;
            boolean flag = true;
            boolean hasSuccess = false;
            DynamicObjectCollection dbEntities = data.getDynamicObjectCollection("entrys");
            int curIndx = 0;
            for (DynamicObject entity : dbEntities) {
                // The post-increment makes the first row position 0; for example "0,2" discards
                // the first and third rows of every bill.
                if (discardIndexMap.containsKey(curIndx++)) {
                    entity.set("discard_reason", reason);
                    entity.set("discard_user", discardUser);
                    entity.set("discard_time", currTime);
                    entity.set("discard_time_str", DateUtils.formatString(currTime, "yyyyMMdd"));
                    entity.set("state",FcaTransDetailStatusEnum.DISCARD.getValue());
                    entity.set("entrymatchflag",FcaTransMatchFlagEnum.NOMATCHINGREQUIRED.getValue());
                    // Rows discarded now skip the checks below, so they cannot clear isAllDiscard
                    // or flag and never set hasSuccess.
                    continue;
                }
                String payStatusE = entity.getString("paystatus");
                Object state = entity.get("state");
                if ("back".equals(state)) {
                    status = BillStatusEnum.AUDIT.getValue();
                }
                if (!"discard".equals(state)) {
                    isAllDiscard = false;
                }
                // flag stays true only while every other row is either paid successfully or
                // already discarded.
                if (!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatusE)&&!"discard".equals(state)) {
                    flag = false;
                }
                if (FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatusE)) {
                    hasSuccess = true;
                }
            }
            // Order matters because later assignments win: all-discarded overrides audit, and paid
            // overrides both. For example, one row discarded now plus one paid row gives PAYED.
            if (BillStatusEnum.AUDIT.getValue().equals(status)) {
                data.set("billstatus", BillStatusEnum.AUDIT.getValue());
            }
            if (isAllDiscard) {
                data.set("billstatus", BillStatusEnum.DISCARD.getValue());
                data.set("matchflag",FcaTransMatchFlagEnum.NOMATCHINGREQUIRED.getValue());

            }
            if (hasSuccess && flag) {
                data.set("billstatus", BillStatusEnum.PAYED.getValue());
            }
        }
        OperateOption op = OperateOption.create();
        op.setVariableValue("discardFlag", "1");
        // The entity type comes from the first bill, so the array must be non-empty and all bills
        // must share that type.
        TmcOperateServiceHelper.execOperate("save", dataEntities[0].getDataEntityType().getName(), dataEntities, op);
    }
}
