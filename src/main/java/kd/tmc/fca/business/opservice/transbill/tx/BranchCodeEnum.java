/*
 * Codes for the sync branches, each with a name and a resource id that getName passes to
 * ResManager to load the display text from the tmc-fca-business resources.
 */
package kd.tmc.fca.business.opservice.transbill.tx;

import kd.bos.dataentity.resource.ResManager;

/**
 * 划拨单同步分支：下推回单、下推内部账号回单，以及删除下游单据前的校验。
 */
public enum BranchCodeEnum {
    /**
     * The two push codes map to CasPushBranch in BranchServiceFactory; every other code maps to
     * TargetBillDeleteBranch.
     */
    PUSH_CAS("下推回单", "BranchCodeEnum_0"),
    PUSH_INNER_CAS("下推内部账号回单", "BranchCodeEnum_1"),
    DELETE_CAS("删除回单", "BranchCodeEnum_2"),
    DELETE_INNER_CAS("删除内部账号回单", "BranchCodeEnum_3"),
    DELETE_IFM("删除内部金融单据", "BranchCodeEnum_4"),
    DELETE_JOURNAL("删除日记账", "BranchCodeEnum_5");

    private final String name;
    private final String resourceId;

    BranchCodeEnum(String name, String resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getName() {
        return ResManager.loadKDString(name, resourceId, "tmc-fca-business");
    }
}
