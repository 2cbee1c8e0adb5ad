/*
 * Declares an empty interface with no methods for implementers to provide.
 */
package app.server.net;

public interface SocketCallback {
}
