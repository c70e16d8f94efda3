/* Stand-in for the host platform: finds the bills that were made from given bills. */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import kd.bos.standin.Store;

/**
 * Target bills are the stored records whose sourcebilltype and sourcebillid point at the bills.
 */
public class BFTrackerServiceHelper {
    private BFTrackerServiceHelper() {
    }

    /** Target bill ids grouped by their entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return Store.get().findTargets(entityNumber, Arrays.asList(billIds));
    }
}
