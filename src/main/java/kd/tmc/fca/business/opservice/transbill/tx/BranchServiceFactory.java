/*
 * Maps a branch code to a new branch service on each call. The two push codes give CasPushBranch,
 * for sub accounts or inner accounts, and every other code gives TargetBillDeleteBranch.
 */
package kd.tmc.fca.business.opservice.transbill.tx;

import kd.tmc.fca.business.opservice.transbill.tx.branch.CasPushBranch;
import kd.tmc.fca.business.opservice.transbill.tx.branch.TargetBillDeleteBranch;

/**
 * 按分支编码给出同步分支服务。
 */
public class BranchServiceFactory {

    private BranchServiceFactory() {
    }

    public static AbstractBranchService getBranchService(BranchCodeEnum code) {
        switch (code) {
            case PUSH_CAS:
                return new CasPushBranch(false);
            case PUSH_INNER_CAS:
                return new CasPushBranch(true);
            // Here a new delete code needs no change, but TargetBillDeleteBranch sends any code it
            // does not list to cas_bankjournal.
            default:
                return new TargetBillDeleteBranch(code);
        }
    }
}
