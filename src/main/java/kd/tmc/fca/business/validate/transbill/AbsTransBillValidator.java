/*
 * Shared checks for transfer bill validators, built on the to-pay entries defined by isToPay.
 * validateEntryRule returns a pass flag and message per bill for the caller to act on, and
 * validBankBillStatus returns messages keyed by entry id. validPayChanel adds its message to the
 * bill itself, and addErrorMessage adds a list of messages one at a time. Row numbers in messages
 * are 1-based and joined with 、.
 */
package kd.tmc.fca.business.validate.transbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 划拨单校验器基类：待付款明细规则、银企处理中明细及支付渠道校验。
 * 待付款明细指状态正常、付款状态既非交易成功也非银企处理中的明细。
 */
public abstract class AbsTransBillValidator extends AbstractTmcBizOppValidator {

    private static final String SYSTEM_TYPE = "tmc-fca-business";

    /** 每张单据须有待付款明细，且待付款明细的划拨金额均大于0；不满足时结果为 false 及提示。 */
    protected Map<ExtendedDataEntity, Pair<Boolean, String>> validateEntryRule(ExtendedDataEntity[] dataEntities) {
        Map<ExtendedDataEntity, Pair<Boolean, String>> result = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("entrys");
            List<Integer> toPayRows = new ArrayList<>();
            List<Integer> badAmountRows = new ArrayList<>();
            // Rows are counted from 1 as users see them; a to-pay row whose amount is zero or
            // negative is also collected.
            for (int i = 0; i < entries.size(); i++) {
                if (isToPay(entries.get(i))) {
                    toPayRows.add(i + 1);
                    if (entries.get(i).getBigDecimal("transamt").compareTo(BigDecimal.ZERO) <= 0) {
                        badAmountRows.add(i + 1);
                    }
                }
            }
            // The no-entry message comes first, so amounts are reported only when some entry is to
            // pay. Example: to-pay rows 2 and 4 with amounts 0 and -5 give a message naming rows
            // 2、4.
            if (toPayRows.isEmpty()) {
                result.put(dataEntity, Pair.of(false, ResManager.loadKDString("没有待付款的划拨明细。", "AbsTransBillValidator_0", SYSTEM_TYPE)));
            } else if (!badAmountRows.isEmpty()) {
                result.put(dataEntity, Pair.of(false, ResManager.loadKDString("第%1$s行划拨明细的划拨金额必须大于0。", "AbsTransBillValidator_1", SYSTEM_TYPE, join(badAmountRows))));
            } else {
                // A passing bill also gets a map entry with an empty message, so every bill has
                // one result.
                result.put(dataEntity, Pair.of(true, ""));
            }
        }
        return result;
    }

    /** 状态正常且已在银企处理中的明细，按明细主键给出提示。 */
    protected Map<Long, List<String>> validBankBillStatus(ExtendedDataEntity[] dataEntities) {
        // The row number is the entry's position within its own bill, while the key is the entry
        // id.
        Map<Long, List<String>> result = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("entrys");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                if (FcaTransDetailStatusEnum.NORMAL.getValue().equals(entry.getString("state"))
                        && FcaTransPayStatusEnum.BEIPROC.getValue().equals(entry.getString("paystatus"))) {
                    // computeIfAbsent creates the list on first use, so one id can collect more
                    // than one message.
                    result.computeIfAbsent(entry.getLong("id"), k -> new ArrayList<>(1)).add(ResManager.loadKDString(
                            "第%1$s行划拨明细正在银企处理中，不允许重复提交。", "AbsTransBillValidator_2", SYSTEM_TYPE, i + 1));
                }
            }
        }
        return result;
    }

    /** 提交银企时待付款明细须全部为银企互联；其余操作的待付款明细不能为银企互联。 */
    protected boolean validPayChanel(ExtendedDataEntity dataEntity, String operateKey) {
        // Only the key commitbei counts as submitting to the bank link; every other key needs
        // non-bank-link channels.
        boolean commitBei = "commitbei".equals(operateKey);
        DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("entrys");
        List<Integer> badRows = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            boolean bei = FcaTransPayChanEnum.BEI.getValue().equals(entries.get(i).getString("paychanel"));
            // Only to-pay rows count. A row is bad when its channel disagrees with the operation:
            // not bank link on commitbei, or bank link on any other key.
            if (isToPay(entries.get(i)) && bei != commitBei) {
                badRows.add(i + 1);
            }
        }
        if (badRows.isEmpty()) {
            return true;
        }
        if (commitBei) {
            addErrorMessage(dataEntity, ResManager.loadKDString("第%1$s行划拨明细的支付渠道不是银企互联，不能提交银企。", "AbsTransBillValidator_3", SYSTEM_TYPE, join(badRows)));
        } else {
            addErrorMessage(dataEntity, ResManager.loadKDString("第%1$s行划拨明细的支付渠道是银企互联，请通过提交银企付款。", "AbsTransBillValidator_4", SYSTEM_TYPE, join(badRows)));
        }
        // false comes back after one message that lists all bad rows.
        return false;
    }

    /** 逐条加入提示；为 null 时不加。 */
    protected void addErrorMessage(ExtendedDataEntity dataEntity, List<String> messages) {
        if (messages != null) {
            messages.forEach(message -> addErrorMessage(dataEntity, message));
        }
    }

    /**
     * Paid and in-process entries are left out, so they are neither checked nor counted.
     */
    private static boolean isToPay(DynamicObject entry) {
        String payStatus = entry.getString("paystatus");
        return FcaTransDetailStatusEnum.NORMAL.getValue().equals(entry.getString("state"))
                && !FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus)
                && !FcaTransPayStatusEnum.BEIPROC.getValue().equals(payStatus);
    }

    /**
     * Example: rows [1, 3] give 1、3.
     */
    private static String join(List<Integer> rows) {
        return rows.stream().map(String::valueOf).collect(Collectors.joining("、"));
    }
}
