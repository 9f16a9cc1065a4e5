/*
 * Exposes the protocol-level warning type under the xdevapi package, adding no members.
 */
package de.garberel.invsync.libs.mysql.cj.xdevapi;

public interface Warning extends de.garberel.invsync.libs.mysql.cj.protocol.Warning {
}
