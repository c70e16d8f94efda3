/* Stand-in for the treasury base library: bill statuses. */
package kd.tmc.fbp.common.enums;

/**
 * The status of a bill.
 */
public enum BillStatusEnum {
    SAVE("A", "暂存"), SUBMIT("B", "已提交"), AUDIT("C", "已审核"), PAYING("D", "付款处理中"), PAYED("E", "已付款"), DISCARD("F", "已作废");

    private final String value;
    private final String name;

    BillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isPayed(String value) {
        return PAYED.value.equals(value);
    }
}
