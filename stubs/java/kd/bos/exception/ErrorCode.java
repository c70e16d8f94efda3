/* Stand-in for the host platform: an error code and its message. */
package kd.bos.exception;

/**
 * A code and its message text.
 */
public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
