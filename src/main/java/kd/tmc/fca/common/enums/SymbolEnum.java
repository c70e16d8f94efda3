/*
 * Comparison symbols read by CompareServiceImpl. getName looks up the display label by resource id
 * in the tmc-fca-business resources on every call, passing the Chinese text along.
 */
package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 比较符号：等于、小于等于。
 */
public enum SymbolEnum {
    EQUALS("等于", "SymbolEnum_0"), LESS_EQUALS("小于等于", "SymbolEnum_1");

    private final String name;
    private final String resourceId;

    SymbolEnum(String name, String resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getName() {
        return ResManager.loadKDString(name, resourceId, "tmc-fca-business");
    }
}
