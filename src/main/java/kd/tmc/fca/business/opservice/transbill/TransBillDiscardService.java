/*
 * Marks discarded bills and every one of their entry rows as needing no matching. It only changes
 * the loaded objects and calls no save itself.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fca.common.enums.FcaTransMatchFlagEnum;

/**
 * <p>单据作废</p>
 */
public class TransBillDiscardService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("matchflag");
        // The entry collection and its match flag must be loaded so that the loop below can
        // overwrite the flag on every row.
        selector.add("entrys");
        selector.add("entrymatchflag");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject data : dataEntities) {
            // 行未勾兑
            DynamicObjectCollection dbEntities = data.getDynamicObjectCollection("entrys");
            for(DynamicObject entity:dbEntities){
                //勾兑标记
                entity.set("entrymatchflag",FcaTransMatchFlagEnum.NOMATCHINGREQUIRED.getValue());
            }
            // 主表匹配标记 不需匹配
            data.set("matchflag",FcaTransMatchFlagEnum.NOMATCHINGREQUIRED.getValue());
        }
    }

}
