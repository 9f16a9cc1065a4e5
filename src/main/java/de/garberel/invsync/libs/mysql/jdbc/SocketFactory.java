/*
 * Declares an older socket factory contract: open a socket to a host and port from plain
 * properties, and hook in before and after the handshake.
 */
package de.garberel.invsync.libs.mysql.jdbc;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

@Deprecated
public interface SocketFactory {
   Socket connect(String host, int portNumber, Properties props) throws SocketException, IOException;

   Socket beforeHandshake() throws SocketException, IOException;

   Socket afterHandshake() throws SocketException, IOException;
}
