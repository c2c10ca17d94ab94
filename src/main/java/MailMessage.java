/**
 * uid is the account name, "@" and the server UID. status is 0 for unread and 1 for read, body
 * stays null until downloaded, and recordId is 0 until the message is saved.
 */
public class MailMessage {
   public String uid;
   public String from = "";
   public String subject = "";
   public int size;
   public int status;
   public String body;
   public int recordId;
}
