/* Stand-in for the platform: an error of the platform. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getMessage(), cause);
    }

    public KDException(String message) {
        super(message);
    }
}
