/*
 * Immutable record of one failed comparison: the target row's id and field, the symbol used, the
 * text to show in the prompt, and whether the source value was the one tested. CompareServiceImpl
 * creates these and stores them under the comparison key.
 */
package kd.tmc.fca.common.compare;

import kd.tmc.fca.common.enums.SymbolEnum;

/**
 * 一条不满足的比较：目标单据或分录的主键、字段、比较符号及提示中显示的取值。
 */
public class CompareResult {

    private final Object id;
    private final String fieldKey;
    private final SymbolEnum symbolEnum;
    private final String displayName;
    private final boolean checkSource;

    public CompareResult(Object id, String fieldKey, SymbolEnum symbolEnum, String displayName, boolean checkSource) {
        this.id = id;
        this.fieldKey = fieldKey;
        this.symbolEnum = symbolEnum;
        this.displayName = displayName;
        this.checkSource = checkSource;
    }

    public Object getId() {
        return id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public SymbolEnum getSymbolEnum() {
        return symbolEnum;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isCheckSource() {
        return checkSource;
    }
}
