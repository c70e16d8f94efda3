/*
 * Supplies the bill-operation messages from the tmc-fca-business resources. Each getter loads its
 * text afresh on every call.
 */
package kd.tmc.fca.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资金划拨业务提示信息。
 */
public class FcaBizResource {

    /** 单据不是暂存状态时的提交提示。 */
    public String getErrorSubstatus() {
        return ResManager.loadKDString("只有暂存状态的单据才能提交。", "FcaBizResource_0", "tmc-fca-business");
    }

    /** 申请总金额不大于零时的提示。 */
    public String getTipApplysumamtNull() {
        return ResManager.loadKDString("申请总金额必须大于0。", "FcaBizResource_1", "tmc-fca-business");
    }
}
