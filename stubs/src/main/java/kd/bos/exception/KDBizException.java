/* Stand-in for the platform: a business error shown to the user. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode code) {
        super(code.getMessage(), cause);
    }
}
