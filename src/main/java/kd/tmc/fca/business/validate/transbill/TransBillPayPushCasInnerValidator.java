/*
 * Checks "fca_transupbill" and "fca_transdownbill" transfer bills before an inner-account receipt
 * is pushed, and passes other types untouched. Each bill must be in paid status. Every entry's
 * sub-account company must have internal-account display turned on in SystemParameterHelper, and
 * no entry may already be flagged "isinneracccashbill". The whole bill must also pass
 * TransBillHelper.isInnerAcctTrans. getSelector extends the base selectors with the push fields
 * these checks read. Failures are added through addErrorMessage rather than stopping the loop, so
 * all failing checks on a bill are reported together.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.helper.SystemParameterHelper;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * 划拨单有内付款回单校验
 */
public class TransBillPayPushCasInnerValidator extends AbsTransBillValidator {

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
                for (DynamicObject entry : entrys) {
                	// This assumes every entry has a sub-account company, because its id is read
                	// straight away with no null check.
                	DynamicObject subCompany = entry.getDynamicObject("subacct_company");
        			// The parameter is looked up once per entry by company id. Two entries under a
        			// company without the setting therefore add the message twice.
        			if (!SystemParameterHelper.isShowInternalAccount(subCompany.getLong("id"))) {
        				addErrorMessage(transBill,
                                ResManager.loadKDString("启用展示内部金融机构开立的内部账户才允许下推。", "TransBillPayPushCasValidator_12", "tmc-fca-business"));
        			}
                    // Any entry that already has an inner-account receipt blocks the whole bill,
                    // even when the other entries have none.
                    if (entry.getBoolean("isinneracccashbill")) {
                        addErrorMessage(transBill,
                                ResManager.loadKDString("划拨单已生成内部户回单。", "TransBillPayPushCasValidator_105", "tmc-fca-business"));
                    }
                }
                // Unlike the internal-settlement validator, this runs once per bill outside the
                // entry loop, so it also applies to a bill with no entries.
                if(!TransBillHelper.isInnerAcctTrans(dataObj)){
                    addErrorMessage(transBill, ResManager.loadKDString("子账户内部账号为空或者“需结算中心内部记账”为否时，无需下推。", 
                            "TransBillPayPushCasValidator_11", "tmc-fca-business"));
                }
            }
        }
    }
}
