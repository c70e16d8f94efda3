/*
 * Pushes the selected bills through TransferBillSyncMainBranch with the PUSH_INNER_CAS branch
 * code, mirroring the CAS push but on the inner branch. It loads the same TransBillPushHelper
 * fields and linked bill scope, and otherwise only logs the start and end.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.branch.TransferBillSyncMainBranch;
import kd.tmc.fca.common.helper.TransBillPushHelper;

public class TransBillPushInnerCasService extends AbstractTmcBizOppService {
    private final static Log LOGGER = LogFactory.getLog(TransBillPushInnerCasService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.addAll(TransBillPushHelper.buildSelectors());
        selector.add("linkcasbillscope");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) {
        LOGGER.info("TransBillPushInnerCasService process begin");
        // The batch is copied into a resizable ArrayList instead of the fixed-size Arrays.asList
        // view, with null as the second argument, just as the CAS push does.
        new TransferBillSyncMainBranch(BranchCodeEnum.PUSH_INNER_CAS).invoke(new ArrayList<>(Arrays.asList(dataEntities)),null);
        LOGGER.info("TransBillPushInnerCasService process end");
    }
}
