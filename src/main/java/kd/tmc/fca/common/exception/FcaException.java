/*
 * Business exception built from an ErrorCode, so callers can throw the codes made by
 * TransErrorCode.
 */
package kd.tmc.fca.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 资金划拨业务异常，消息即错误码的消息。
 */
public class FcaException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public FcaException(ErrorCode errorCode) {
        super(errorCode);
    }
}
