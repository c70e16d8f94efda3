/* Stand-in for the treasury base library: shared constants. */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/**
 * Shared constants.
 */
public class Constants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;

    private Constants() {
    }
}
