/*
 * Decides whether up or down transfer bills may be sent back through the bank-enterprise channel.
 * The operation must carry the isbitback option set to "1", and the bill must be in paying status
 * and not already sent back. It must also have no sent-back reason yet and hold at least one
 * bank-enterprise entry that is in normal state with a failed payment. Each failing bill gets a
 * single message, and later checks are skipped. The bill kind used in the messages comes from the
 * entity type name.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

/**
 * 划拨单-银企打回校验
 */
public class TransBillBeiBitBackValidator extends AbstractTmcBizOppValidator {
    
    /**
     * Name and required value of the operation variable that marks a request as coming from the
     * bank-enterprise send-back path.
     */
    private static final String IS_BITBACK_KEY = "isbitback";
    private static final String IS_BITBACK_VALUE = "1";
    /**
     * Resource keys for the localized bill-kind names used as %1$s in every message.
     */
    private static final String PREFIX_UP_KEY = "TransBillBeiBitBackValidator_5";
    private static final String PREFIX_DOWN_KEY = "TransBillBeiBitBackValidator_6";
    
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("billstatus");
        selectors.add("isrepulsed");
        selectors.add("repulsedreason");
        selectors.add("entrys");
        selectors.add("paychanel");
        selectors.add("state");
        selectors.add("paystatus");
        return selectors;
    }
    
    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) {
        // Read once for the whole batch; when the caller does not set the variable the default "0"
        // applies, so every bill fails the first check.
        String isBitBackFlag = getOption().getVariableValue(IS_BITBACK_KEY, "0");
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            String billNo = data.getString("billno");
            // Worked out before any check because every error message below, including the flag
            // error, names the bill kind.
            String billPrefix = getBillPrefix(data);
            if (!IS_BITBACK_VALUE.equals(isBitBackFlag)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请通过银行%1$s操作打回。", "TransBillBeiBitBackValidator_0", "tmc-fca-business", billPrefix));
                continue;
            }
            String billStatus = data.getString("billstatus");
            if (!BillStatusEnum.PAYING.getValue().equals(billStatus)) {
                addErrorMessage(dataEntity,ResManager.loadKDString("%1$s[%2$s]的单据状态不是付款处理中，不允许打回。",
                        "TransBillBeiBitBackValidator_1", "tmc-fca-business", billPrefix, billNo));
                continue;
            }
            Object isRepulsed = data.get("isrepulsed");
            // 已是银企打回状态则不允许重复打回
            boolean alreadyRepulsed = Boolean.TRUE.equals(isRepulsed) || "1".equals(String.valueOf(isRepulsed));
            if (alreadyRepulsed) {
                addErrorMessage(dataEntity,ResManager.loadKDString("%1$s[%2$s]已经是银企打回状态，不允许重复打回。",
                        "TransBillBeiBitBackValidator_2", "tmc-fca-business", billPrefix, billNo));
                continue;
            }
            String repulsedReason = data.getString("repulsedreason");
            // Any non-empty reason counts as a previous send-back even when isrepulsed is not set.
            if (EmptyUtil.isNoEmpty(repulsedReason)) {
                addErrorMessage(dataEntity,ResManager.loadKDString("%1$s[%2$s]已存在打回意见，不允许重复打回。",
                        "TransBillBeiBitBackValidator_3", "tmc-fca-business", billPrefix, billNo));
                continue;
            }
            // 至少存在一条支付渠道为银企互联、状态正常且付款失败的明细才允许打回
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
            boolean hasValidEntry = false;
            for (DynamicObject entry : entries) {
                String payChanel = entry.getString("paychanel");
                String state = entry.getString("state");
                String payStatus = entry.getString("paystatus");
                // All three values must match on the same entry; the loop stops at the first such
                // entry, and entries that match only some of them do not count.
                if (FcaTransPayChanEnum.BEI.getValue().equals(payChanel) 
                        && FcaTransDetailStatusEnum.NORMAL.getValue().equals(state) 
                        && FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus)) {
                    hasValidEntry = true;
                    break;
                }
            }
            if (!hasValidEntry){
                addErrorMessage(dataEntity, ResManager.loadKDString("%1$s[%2$s]不存在支付渠道为银企互联且付款状态为交易失败的明细，不允许打回。",
                        "TransBillBeiBitBackValidator_4", "tmc-fca-business", billPrefix, billNo));
            }
        }
    }

    /**
     * Only fca_transupbill gets the up-bill name; every other entity name, including unexpected
     * ones, falls back to the down-bill name.
     */
    private static String getBillPrefix(DynamicObject data) {
        String entityName = data.getDataEntityType().getName();
        if ("fca_transupbill".equals(entityName)){
            return ResManager.loadKDString("上划单", PREFIX_UP_KEY, "tmc-fca-business");
        }
        return ResManager.loadKDString("下拨单", PREFIX_DOWN_KEY, "tmc-fca-business");
    }
}
