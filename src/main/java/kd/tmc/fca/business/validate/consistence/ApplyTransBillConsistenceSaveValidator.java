/*
 * Rejects saving an apply-transfer bill whose application date (bizdate) falls after the current
 * date; bills with no bizdate pass without a message.
 */
package kd.tmc.fca.business.validate.consistence;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 划拨申请单保存校验
 */
public class ApplyTransBillConsistenceSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bizdate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            validateBizDate(entity);
        }
    }

    // 新增单据申请日期不能大于当前登录的日期
    private void validateBizDate(ExtendedDataEntity entity) {
        DynamicObject transBill = entity.getDataEntity();
        Date bizdate = transBill.getDate("bizdate");
        // An empty date is left for other checks; this validator adds nothing for it.
        if (EmptyUtil.isEmpty(bizdate)) {
            return;
        }
        // bizdate is truncated first, so a date later on today does not fail the check; any later
        // day gives a positive compareTo and an error.
        if (DateUtils.truncateDate(bizdate).compareTo(DateUtils.getCurrentDate()) > 0) {
            addErrorMessage(entity, ResManager.loadKDString("“申请日期”应早于或等于当前日期。", "ApplyTransBillSaveValidator_0", "tmc-fca-business"));
        }
    }

}
