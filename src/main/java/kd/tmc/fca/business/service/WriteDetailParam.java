/*
 * Serializable parameter for the detail write-back: a map from transaction detail primary key to
 * the field names and values to set on that detail.
 */
package kd.tmc.fca.business.service;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 回写交易明细的参数：键为交易明细主键，值为要回写的关联字段及取值。
 */
public class WriteDetailParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This must be set before WriteDetailService runs, because it iterates the map directly.
     */
    private HashMap<Long, HashMap<String, Object>> recInfo;

    public HashMap<Long, HashMap<String, Object>> getRecInfo() {
        return recInfo;
    }

    public void setRecInfo(HashMap<Long, HashMap<String, Object>> recInfo) {
        this.recInfo = recInfo;
    }
}
