/* Stand-in for the host platform: the host's unchecked exception. */
package kd.bos.exception;

/**
 * An exception whose message is its error code's message, formatted with the arguments.
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
    }
}
