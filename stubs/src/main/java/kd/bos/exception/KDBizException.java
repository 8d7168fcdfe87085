/* Stand-in for the platform: a business error shown to the user. */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(args == null || args.length == 0 ? code.getMessage() : MessageFormat.format(code.getMessage(), args));
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(args == null || args.length == 0 ? code.getMessage() : MessageFormat.format(code.getMessage(), args), cause);
    }
}
