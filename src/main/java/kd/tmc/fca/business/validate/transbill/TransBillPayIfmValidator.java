/*
 * Checks "fca_transupbill" and "fca_transdownbill" transfer bills before they are pushed to
 * internal settlement, and passes every other entity type with no message. A bill fails if it is
 * not in paid status, if any entry is already flagged "isifmbill", or if
 * TransBillHelper.isInnerAcctTrans rejects it. getSelector adds the push selectors to the base
 * field list so validate can read these fields. Each failed check calls addErrorMessage and the
 * loop carries on, so one bill can collect several messages.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * 划拨单推内部结算校验
 */
public class TransBillPayIfmValidator extends AbsTransBillValidator {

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
                // The constant is on the left of equals, so a null status gives the "not paid"
                // message instead of a NullPointerException.
                if (!BillStatusEnum.PAYED.getValue().equals(billStatus)) {
                    addErrorMessage(transBill,
                            ResManager.loadKDString("划拨单非已付款状态。", "TransBillPayPushCasValidator_10", "tmc-fca-business"));
                }

                DynamicObjectCollection entrys = dataObj.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    // The first flagged entry adds the message once for the bill.
                    if (entry.getBoolean("isifmbill")) {
                        addErrorMessage(transBill,
                                ResManager.loadKDString("划拨单已生成内部结算。", "TransBillPayPushCasValidator_102", "tmc-fca-business"));
                        break;
                    }
                }
                // This test looks at the whole bill, so it runs once per bill, with or without entries.
                if(!TransBillHelper.isInnerAcctTrans(dataObj)){
                    addErrorMessage(transBill, ResManager.loadKDString("子账户内部账号为空或者“需结算中心内部记账”为否时，无需下推。", 
                            "TransBillPayPushCasValidator_11", "tmc-fca-business"));
                }
            }
        }
    }
}
