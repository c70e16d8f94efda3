/* Stand-in for the host platform: a business rule exception. */
package kd.bos.exception;

/**
 * A business rule was broken.
 */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
