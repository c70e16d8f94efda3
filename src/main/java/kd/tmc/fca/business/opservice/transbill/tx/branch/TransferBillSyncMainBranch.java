/*
 * Runs one branch: each invoke gets a new service for the stored code and passes bills and param
 * through. valid is never called here, so for delete codes, whose branch only validates, invoke
 * does nothing.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.BranchServiceFactory;

/**
 * 划拨单同步主分支：按分支编码取分支服务并执行。
 */
public class TransferBillSyncMainBranch {

    private final BranchCodeEnum code;

    public TransferBillSyncMainBranch(BranchCodeEnum code) {
        this.code = code;
    }

    public void invoke(List<DynamicObject> bills, Object param) {
        BranchServiceFactory.getBranchService(code).invoke(bills, param);
    }
}
