/*
 * Checked exception for failed parsing; the Throwable constructor keeps only its message.
 */
package deit;

public final class ParseException extends Exception {
   public ParseException(String s) {
      super(s);
   }

   public ParseException(Throwable t) {
      super(t.getMessage());
   }
}
