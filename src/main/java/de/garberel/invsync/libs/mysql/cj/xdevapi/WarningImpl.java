/*
 * Adapts a protocol warning to the xdevapi Warning interface by holding it and forwarding level,
 * code and message reads to it.
 */
package de.garberel.invsync.libs.mysql.cj.xdevapi;

public class WarningImpl implements Warning {
   private de.garberel.invsync.libs.mysql.cj.protocol.Warning message;

   /**
    * A null argument is stored as is, and every getter would then throw NullPointerException.
    */
   public WarningImpl(de.garberel.invsync.libs.mysql.cj.protocol.Warning msg) {
      this.message = msg;
   }

   public int getLevel() {
      return this.message.getLevel();
   }

   public long getCode() {
      return this.message.getCode();
   }

   public String getMessage() {
      return this.message.getMessage();
   }
}
