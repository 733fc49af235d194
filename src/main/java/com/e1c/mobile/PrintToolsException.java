/*
 * Checked exception for print driver calls, carrying a numeric code beside its message.
 */
package com.e1c.mobile;

public class PrintToolsException extends Exception {

   private final int code;

   public PrintToolsException(String message, int code) {
      super(message);
      this.code = code;
   }

   public int getCode() {
      return code;
   }
}
