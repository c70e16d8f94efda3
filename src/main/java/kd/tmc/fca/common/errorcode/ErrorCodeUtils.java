/*
 * Static factory that wraps a code and a message into an ErrorCode. The private constructor blocks
 * instantiation.
 */
package kd.tmc.fca.common.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * 错误码构建工具。
 */
public class ErrorCodeUtils {

    private ErrorCodeUtils() {
    }

    public static ErrorCode create(String code, String message) {
        return new ErrorCode(code, message);
    }
}
