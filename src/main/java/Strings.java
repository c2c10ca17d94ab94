/**
 * The app's message catalogue.
 */
public class Strings {
   /**
    * Returns the text for a numeric id, and an empty string for any id not listed.
    * MailException.getText puts such a text after its code, as in 4: Timeout.
    */
   public static String get(short id) {
      switch(id) {
      case 2:
         return "Connection lost";
      case 3:
         return "Send failed";
      case 4:
         return "Timeout";
      case 5:
         return "Cancelled";
      case 21:
         return "Login failed";
      case 102:
         // Entries with a leading or trailing space are fragments meant to be joined to other
         // text.
         return " failed";
      case 103:
         return " done";
      case 104:
         return " in ";
      case 1250:
         return "Login failed for ";
      case 10001:
         return "Starting job";
      case 10003:
         return "Saving ";
      case 10007:
         return "--- ";
      case 10150:
         return "Message not on the server";
      case 10151:
         return "Listing ";
      case 10152:
         return "Deleting ";
      case 10153:
         return "Downloading ";
      case 10155:
         return "Opening ";
      case 10500:
         return "Connecting ";
      case 10501:
         return "Disconnecting ";
      default:
         return "";
      }
   }
}
