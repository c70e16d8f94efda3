/*
 * Value object for a comparison: a field key and value, a display value, a symbol, a checkSource
 * flag, and an owning id for target data. Source data has no id, EQUALS and checkSource false,
 * with the display value defaulting to the value. The getters are package-private, so only this
 * package reads the fields.
 */
package kd.tmc.fca.common.compare;

import kd.tmc.fca.common.enums.SymbolEnum;

/**
 * 比较数据。源单数据为字段及其取值（可带显示值）；目标数据另有所属单据或分录的主键及比较符号，
 * checkSource 为真时表示源单须满足该取值。
 */
public class CompareData {

    private final Object id;
    private final String fieldKey;
    private final Object value;
    private final Object displayValue;
    private final SymbolEnum symbol;
    private final boolean checkSource;

    /** 源单数据。 */
    public CompareData(String fieldKey, Object value) {
        // The value also serves as the display value.
        this(null, fieldKey, value, value, SymbolEnum.EQUALS, false);
    }

    /** 源单数据，带显示值。 */
    public CompareData(String fieldKey, Object value, Object displayValue) {
        this(null, fieldKey, value, displayValue, SymbolEnum.EQUALS, false);
    }

    /** 目标数据：源单该字段须等于该取值。 */
    public CompareData(Object id, String fieldKey, Object value, String displayName, boolean checkSource) {
        // The display name is stored as the display value and the symbol is EQUALS.
        this(id, fieldKey, value, displayName, SymbolEnum.EQUALS, checkSource);
    }

    /** 目标数据：该取值与源单该字段须满足比较符号。 */
    public CompareData(Object id, String fieldKey, Object value, SymbolEnum symbol) {
        // The display value is the value itself and checkSource is false.
        this(id, fieldKey, value, value, symbol, false);
    }

    /**
     * Every public constructor chains here; no argument is checked for null.
     */
    private CompareData(Object id, String fieldKey, Object value, Object displayValue, SymbolEnum symbol, boolean checkSource) {
        this.id = id;
        this.fieldKey = fieldKey;
        this.value = value;
        this.displayValue = displayValue;
        this.symbol = symbol;
        this.checkSource = checkSource;
    }

    Object getId() {
        return id;
    }

    String getFieldKey() {
        return fieldKey;
    }

    Object getValue() {
        return value;
    }

    Object getDisplayValue() {
        return displayValue;
    }

    SymbolEnum getSymbol() {
        return symbol;
    }

    boolean isCheckSource() {
        return checkSource;
    }
}
