package obvatia.util;

/**
 * Thrown when a second instance of something that may exist only once is created.
 */
public class SingletonException extends Exception {

    private static final long serialVersionUID = 1L;

    public SingletonException(String message) {
        super(message);
    }
}
