/* Stand-in for the host platform: a transaction handle that closes without effect. */
package kd.bos.db.tx;

/**
 * Closing it has no effect, since the in-memory store writes at once.
 */
public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
        // nothing to commit: the store wrote each save at once
    }
}
