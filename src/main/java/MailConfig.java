/**
 * Settings shared by all accounts; MailSettings overwrites the defaults from the JAD.
 */
public class MailConfig {
   public static int readTimeout = 30000;
   public static boolean notifyNewMail = true;
   public static boolean alertNewMail = true;
   public static boolean downloadBodies = false;
   public static boolean cacheLastMessage = false;
   // 0 means no limit.
   public static int maxFetch = 0;
}
