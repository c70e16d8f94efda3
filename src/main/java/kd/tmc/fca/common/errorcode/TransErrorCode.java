/*
 * Builds the ErrorCode for each rule a transfer strategy is checked against when saved, with one
 * instance method per rule. Each call returns a new ErrorCode whose code equals the method name
 * and whose message is loaded from the resources at call time. These messages appear in the save
 * errors that AutoTransAndStrategyTest asserts, where several messages for one bill are joined by
 * line breaks.
 */
package kd.tmc.fca.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 划拨策略的错误码。
 */
public class TransErrorCode {

    /**
     * Resource project in which every message here is looked up.
     */
    private static final String SYSTEM_TYPE = "tmc-fca-business";

    public ErrorCode EXISTNUMBER() {
        return ErrorCodeUtils.create("EXISTNUMBER", ResManager.loadKDString("编号重复，请检查！", "TransErrorCode_0", SYSTEM_TYPE));
    }

    public ErrorCode MUSTWRITEUPANDDOWN() {
        return ErrorCodeUtils.create("MUSTWRITEUPANDDOWN", ResManager.loadKDString("上收和下拨至少选择一项，请检查！", "TransErrorCode_1", SYSTEM_TYPE));
    }

    /**
     * The minimum up amount may not be below the up interval. In the tests, interval 100 with
     * minimum 50 is reported, while minimum 100 is accepted.
     */
    public ErrorCode MUSTUPCOMPARE() {
        return ErrorCodeUtils.create("MUSTUPCOMPARE", ResManager.loadKDString("最小上收金额不能小于上收间隔，请检查！", "TransErrorCode_2", SYSTEM_TYPE));
    }

    public ErrorCode MUSTWRITEUPWAY() {
        return ErrorCodeUtils.create("MUSTWRITEUPWAY", ResManager.loadKDString("没有填写上收方式，请检查！", "TransErrorCode_3", SYSTEM_TYPE));
    }

    public ErrorCode MUSTWRITEUPQUOTAAMT() {
        return ErrorCodeUtils.create("MUSTWRITEUPQUOTAAMT", ResManager.loadKDString("上收方式为上收额度时，上收额度不能为空，请检查！", "TransErrorCode_4", SYSTEM_TYPE));
    }

    public ErrorCode MUSTWRITETRANSUPSCALE() {
        return ErrorCodeUtils.create("MUSTWRITETRANSUPSCALE", ResManager.loadKDString("上收方式为按比例，请填写上收比例，请检查！", "TransErrorCode_5", SYSTEM_TYPE));
    }

    public ErrorCode MUSTWRITESAFETYAMT() {
        return ErrorCodeUtils.create("MUSTWRITESAFETYAMT", ResManager.loadKDString("上收方式为保底额度，请填写保底额度，请检查！", "TransErrorCode_6", SYSTEM_TYPE));
    }

    /**
     * The same interval rule as MUSTUPCOMPARE, applied to the down side.
     */
    public ErrorCode MUSTDOWNCOMPARE() {
        return ErrorCodeUtils.create("MUSTDOWNCOMPARE", ResManager.loadKDString("最小下拨金额不能小于下拨间隔，请检查！", "TransErrorCode_7", SYSTEM_TYPE));
    }

    public ErrorCode MUSTWRITEDOWNWAY() {
        return ErrorCodeUtils.create("MUSTWRITEDOWNWAY", ResManager.loadKDString("没有填写下拨方式，请检查！", "TransErrorCode_8", SYSTEM_TYPE));
    }

    public ErrorCode MUSTWRITEDOWNQUOTAAMT() {
        return ErrorCodeUtils.create("MUSTWRITEDOWNQUOTAAMT", ResManager.loadKDString("下拨方式为下拨额度时，下拨额度不能为空，请检查！", "TransErrorCode_9", SYSTEM_TYPE));
    }

    public ErrorCode MUSTWRITESOLIDBALANCE() {
        return ErrorCodeUtils.create("MUSTWRITESOLIDBALANCE", ResManager.loadKDString("下拨方式为保底余额，请填写保底余额，请检查！", "TransErrorCode_10", SYSTEM_TYPE));
    }
}
