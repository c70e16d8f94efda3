/*
 * Checks "fca_transupbill" and "fca_transdownbill" transfer bills before payment receipts are
 * pushed, and ignores other types. A bill must be in paid status, and at least one entry must
 * still lack a receipt ("iscashbill" false). A bill where some entries already have receipts still
 * passes. Only a bill whose entries all have receipts is rejected. getSelector adds the push
 * fields to the base selectors.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * 划拨单有付款回单校验
 */
public class TransBillPayPushCasValidator extends AbsTransBillValidator {

    @Override
    public List<String> getSelector() {
        List<String> list = super.getSelector();
        list.addAll(TransBillPushHelper.buildSelectors());
        return list;
    }
    
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity transBill : dataEntity) {
            DynamicObject dataObj = transBill.getDataEntity();
            String transBillType = dataObj.getDataEntityType().getName();
            if ("fca_transupbill".equals(transBillType) || "fca_transdownbill".equals(transBillType)) {
                String billStatus = dataObj.getString("billstatus"); //单据状态
                if (!BillStatusEnum.PAYED.getValue().equals(billStatus)) {
                    addErrorMessage(transBill,
                            ResManager.loadKDString("划拨单非已付款状态。", "TransBillPayPushCasValidator_10", "tmc-fca-business"));
                }

                DynamicObjectCollection entrys = dataObj.getDynamicObjectCollection("entrys");
                // Set to true once any entry is found that can still receive a payment receipt.
                boolean isPushCasNO = false;
                for (DynamicObject entry : entrys) {
                    if (!entry.getBoolean("iscashbill")) {
                        isPushCasNO = true;
                        // One pending entry is enough, so the scan stops at the first one.
                        break;                        
                    }
                }
                // Entries [true, false] set the flag and give no error, while [true, true] leave
                // it false and add the message. An empty entry list also leaves the flag false, so
                // it gets the same "all entries already have receipts" message.
                if (!isPushCasNO) {
                    addErrorMessage(transBill,
                            ResManager.loadKDString("划拨单所有分录已生成付款回单。", "TransBillPayPushCasValidator_101", "tmc-fca-business"));
                }
            }
        }
    }
}
