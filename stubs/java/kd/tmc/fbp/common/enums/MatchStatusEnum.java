/* Stand-in for the treasury base library: smart-match statuses. */
package kd.tmc.fbp.common.enums;

/**
 * Whether a bill or entry is matched to a transaction detail.
 */
public enum MatchStatusEnum {
    UNSMARTMATCH("0"), SMARTMATCH("1");

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
