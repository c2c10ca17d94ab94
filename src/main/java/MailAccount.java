/**
 * One POP3 account of the settings.
 */
public class MailAccount {
   public String name;
   public String host;
   public int port;
   public boolean useSsl;
   public String user;
   public String password;
}
