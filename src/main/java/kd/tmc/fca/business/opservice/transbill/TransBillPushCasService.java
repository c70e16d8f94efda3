/*
 * Pushes the selected bills to CAS by running TransferBillSyncMainBranch with the PUSH_CAS branch
 * code over the whole batch. The selector adds TransBillPushHelper's fields and the linked bill
 * scope so that the branch can read them from the loaded bills.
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

/**
 * <p>单据推送CAS</p>
 */
public class TransBillPushCasService extends AbstractTmcBizOppService {
    private final static Log LOGGER = LogFactory.getLog(TransBillPushCasService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.addAll(TransBillPushHelper.buildSelectors());
        selector.add("linkcasbillscope");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) {
        LOGGER.info("TransBillPushCasService process begin");
        // The copy into an ArrayList hands the branch a resizable list rather than the fixed-size
        // view from Arrays.asList; null is passed as the second argument.
        new TransferBillSyncMainBranch(BranchCodeEnum.PUSH_CAS).invoke(new ArrayList<>(Arrays.asList(dataEntities)),null);
        LOGGER.info("TransBillPushCasService process end");
    }
}
