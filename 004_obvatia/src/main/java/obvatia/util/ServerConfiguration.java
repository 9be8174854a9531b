package obvatia.util;

/**
 * An application server the client may connect to; no members are read yet.
 */
public class ServerConfiguration {
}
