/* Stand-in for the treasury base library: bank account statuses. */
package kd.tmc.fbp.common.enums;

/**
 * The status of a bank account.
 */
public enum BankAcctStatusEnum {
    NORMAL("normal"), FREEZE("freeze"), CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
