/*
 * Reads boolean system parameters of the fca app for one org from bos_sysparameter. Both public
 * checks go through getBooleanParam, and a missing row reads as false.
 */
package kd.tmc.fca.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资金划拨应用按组织设置的参数。
 */
public class SystemParameterHelper {

    private static final String APP = "fca";

    private SystemParameterHelper() {
    }

    /** 是否展示内部金融机构开立的内部账户。 */
    public static boolean isShowInternalAccount(long orgId) {
        return getBooleanParam(orgId, "isshowinneracct");
    }

    /** 该单据是否需匹配交易明细才允许确认付款。 */
    public static boolean isNeedMatch(Long orgId, String entityKey) {
        // The parameter name is built per entity. For example, entity fca_transupbill reads
        // isneedmatch_fca_transupbill.
        return getBooleanParam(orgId, "isneedmatch_" + entityKey);
    }

    private static boolean getBooleanParam(Object orgId, String name) {
        // The filter matches app, org and parameter name together, so each org can hold its own
        // value for the same name.
        QFilter filter = new QFilter("app", "=", APP).and("org", "=", orgId).and("name", "=", name);
        DynamicObject param = QueryServiceHelper.queryOne("bos_sysparameter", "value", filter.toArray());
        return param != null && param.getBoolean("value");
    }
}
