/* Stand-in for the host platform: transactions; the in-memory store writes at once. */
package kd.bos.db.tx;

/**
 * Opens a transaction handle.
 */
public class TX {
    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
