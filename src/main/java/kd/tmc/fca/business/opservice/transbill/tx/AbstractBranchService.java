/*
 * Base for sync branches. Subclasses override valid to return an OperationResult with messages, or
 * invoke to do the branch's work; the defaults return an empty result and do nothing.
 */
package kd.tmc.fca.business.opservice.transbill.tx;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 划拨单同步分支服务：valid 校验单据能否执行该分支，invoke 执行该分支。
 * 只做下推的分支没有前置校验，只做校验的分支执行时不做处理。
 */
public abstract class AbstractBranchService {

    /** 校验结果为 OperationResult；没有前置校验的分支总是通过。 */
    public Object valid(List<DynamicObject> bills) {
        return new OperationResult();
    }

    /** 执行分支；只做校验的分支不做处理。 */
    public void invoke(List<DynamicObject> bills, Object param) {
        // 校验分支没有要执行的处理
    }
}
