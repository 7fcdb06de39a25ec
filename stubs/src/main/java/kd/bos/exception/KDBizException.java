package kd.bos.exception;

/**
 * Stand-in for the platform class: a business error carrying its message.
 */
public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
