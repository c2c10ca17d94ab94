public class MailException extends Exception {
   public int code;
   public String text;

   public MailException(int code) {
      this(code, null);
   }

   public MailException(int code, String text) {
      super(text);
      this.code = code;
      this.text = text;
   }

   /**
    * The text, or without one the code and its message, such as "4: Timeout".
    */
   public String getText() {
      return this.text != null?this.text:this.code + ": " + Strings.get((short)this.code);
   }
}
