/*
 * Checks before deleting one kind of downstream bill. For each transfer bill it asks the business
 * flow tracker for linked target bills and keeps those of the entity chosen by the code. It then
 * queries which of these are audited and adds one message per audited target under the transfer
 * bill's number. invoke is not overridden, so this branch only validates.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.business.opservice.transbill.tx.AbstractBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * 删除下游单据前的校验：划拨单关联生成的该类下游单据（回单、内部账号回单、内部金融单据或日记账）
 * 已审核时不能删除，每张这样的单据给出一条提示。
 */
public class TargetBillDeleteBranch extends AbstractBranchService {

    private final BranchCodeEnum code;

    public TargetBillDeleteBranch(BranchCodeEnum code) {
        this.code = code;
    }

    @Override
    public Object valid(List<DynamicObject> bills) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            String entityName = bill.getDataEntityType().getName();
            String targetEntity = getTargetEntityName(entityName);
            // This runs once per bill with a one-element id array, so n bills cost n tracker calls
            // and up to n queries.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{bill.getLong("id")});
            HashSet<Long> targetIds = targetBills.get(targetEntity);
            // No linked bill of this entity means nothing blocks the delete.
            if (targetIds == null || targetIds.isEmpty()) {
                continue;
            }
            // Only audited targets block the delete; others give no message.
            QFilter filter = new QFilter("id", "in", targetIds).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            for (DynamicObject target : QueryServiceHelper.query(targetEntity, "billno", filter.toArray())) {
                result.addMessage(bill.getString("billno"), String.format(ResManager.loadKDString("下游单据“%1$s”已审核，不允许删除。",
                        "TargetBillDeleteBranch_0", "tmc-fca-business"), target.getString("billno")));
            }
        }
        return result;
    }

    /**
     * DELETE_IFM gives ifm_rectransbill for fca_transupbill and ifm_transhandlebill for any other
     * source. DELETE_JOURNAL and any code not listed give cas_bankjournal.
     */
    private String getTargetEntityName(String entityName) {
        switch (code) {
            case DELETE_CAS:
                return TransBillPushHelper.getCasTargetEntityName(entityName);
            case DELETE_INNER_CAS:
                return TransBillPushHelper.getInnerAccTransCasTargetEntityName(entityName);
            case DELETE_IFM:
                return "fca_transupbill".equals(entityName) ? "ifm_rectransbill" : "ifm_transhandlebill";
            default:
                return "cas_bankjournal";
        }
    }
}
