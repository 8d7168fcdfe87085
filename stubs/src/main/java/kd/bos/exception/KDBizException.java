/* Stand-in for the platform: a business error shown to the user. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode code) {
        super(code.getMessage(), cause);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(args.length == 0 ? code.getMessage() : java.text.MessageFormat.format(code.getMessage(), args), cause);
    }
}
