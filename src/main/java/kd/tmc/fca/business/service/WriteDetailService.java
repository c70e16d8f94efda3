/*
 * Writes fields onto transaction details. Each key in the parameter's map is loaded as
 * bei_transdetail_cas, every field in its value map is set on it, and the detail is saved by
 * itself.
 */
package kd.tmc.fca.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 回写交易明细服务（注册为 fca.WriteDetailService）：把划拨单与交易明细的关联关系写到交易明细上。
 */
public class WriteDetailService {

    /** 按交易明细主键加载 bei_transdetail_cas，写入记录的各字段后保存。 */
    public void writeDetail(WriteDetailParam param) {
        for (Map.Entry<Long, HashMap<String, Object>> entry : param.getRecInfo().entrySet()) {
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(entry.getKey(), "bei_transdetail_cas");
            // A key with no stored detail is skipped without a message.
            if (detail == null) {
                continue;
            }
            entry.getValue().forEach(detail::set);
            TmcDataServiceHelper.save(new DynamicObject[]{detail});
        }
    }
}
