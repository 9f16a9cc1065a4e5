/*
 * Adapts a factory of the older jdbc SocketFactory interface to the protocol SocketFactory by
 * extending the standard factory. Connecting delegates to the wrapped factory and stores its
 * socket in the inherited raw socket field. The TLS handshake runs in the standard implementation,
 * while the two handshake hooks forward to the wrapped factory and discard the sockets it returns.
 */
package de.garberel.invsync.libs.mysql.jdbc;

import de.garberel.invsync.libs.mysql.cj.conf.PropertySet;
import de.garberel.invsync.libs.mysql.cj.log.Log;
import de.garberel.invsync.libs.mysql.cj.protocol.ServerSession;
import de.garberel.invsync.libs.mysql.cj.protocol.SocketConnection;
import de.garberel.invsync.libs.mysql.cj.protocol.StandardSocketFactory;

import java.io.Closeable;
import java.io.IOException;

public class SocketFactoryWrapper extends StandardSocketFactory implements de.garberel.invsync.libs.mysql.cj.protocol.SocketFactory {
   SocketFactory socketFactory;

   public SocketFactoryWrapper(SocketFactory sf) {
      this.socketFactory = sf;
   }

   public <T extends Closeable> T connect(String hostname, int portNumber, PropertySet pset, int loginTimeout) throws IOException {
      this.rawSocket = this.socketFactory.connect(hostname, portNumber, pset.exposeAsProperties());
      // The cast is unchecked, so a caller whose T cannot hold a Socket gets a ClassCastException
      // at its own assignment.
      return (T) this.rawSocket;
   }

   public <T extends Closeable> T performTlsHandshake(SocketConnection socketConnection, ServerSession serverSession, Log log) throws IOException {
      return super.performTlsHandshake(socketConnection, serverSession, log);
   }
   public void beforeHandshake() throws IOException {
      this.socketFactory.beforeHandshake();
   }

   public void afterHandshake() throws IOException {
      this.socketFactory.afterHandshake();
   }
}
