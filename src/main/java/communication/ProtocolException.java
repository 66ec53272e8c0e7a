/*
 * Checked exception that SocketMessenger and ClientThread raise when a connection ends in the
 * middle of a message or when a request names an unknown command.
 */
package communication;

/**
 * Thrown when the other side of a connection does not keep to the protocol,
 * e.g. when the connection ends in the middle of a message.
 */
public class ProtocolException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     * @param message: the description of the fault
     */
    public ProtocolException(String message) {
        super(message);
    }
}
