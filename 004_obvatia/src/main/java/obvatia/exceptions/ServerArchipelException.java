package obvatia.exceptions;

/**
 * A failure reported by the application server or while talking to it.
 */
public class ServerArchipelException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerArchipelException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, e.g. the RemoteException of a failed call.
     */
    public ServerArchipelException(String message, Throwable cause) {
        super(message, cause);
    }
}
