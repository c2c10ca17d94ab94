/*
 * Builds the account list and the shared settings from the application properties, then creates
 * the screen. Accounts are read from number 1 up to the first number with no Host property, so a
 * gap ends the list: Account-1 and Account-3 without Account-2 give one account. The shared values
 * overwrite MailConfig's static fields, and Max-Messages goes onto the new screen, so the screen
 * is complete before MailMidlet creates the fetchers.
 */
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Reads the JAD settings: the accounts Account-N-* for N = 1, 2, ... until a Host is missing, and
 * the shared settings into MailConfig. A missing setting keeps its default.
 */
public class MailSettings {
   public Vector accounts = new Vector();
   // The screen that tasks report to.
   public MailScreen screen;

   public MailSettings(MIDlet midlet) {
      for(int n = 1; midlet.getAppProperty("Account-" + n + "-Host") != null; ++n) {
         String prefix = "Account-" + n + "-";
         MailAccount account = new MailAccount();
         account.name = midlet.getAppProperty(prefix + "Name");
         account.host = midlet.getAppProperty(prefix + "Host");
         account.useSsl = this.getBoolean(midlet, prefix + "SSL", false);
         // SSL is read first because it picks the default port: 995 with SSL, 110 without.
         account.port = this.getInt(midlet, prefix + "Port", account.useSsl?995:110);
         account.user = midlet.getAppProperty(prefix + "User");
         account.password = midlet.getAppProperty(prefix + "Password");
         this.accounts.addElement(account);
      }

      MailConfig.readTimeout = this.getInt(midlet, "Read-Timeout", MailConfig.readTimeout);
      MailConfig.notifyNewMail = this.getBoolean(midlet, "Notify-New-Mail", MailConfig.notifyNewMail);
      MailConfig.alertNewMail = this.getBoolean(midlet, "Alert-New-Mail", MailConfig.alertNewMail);
      MailConfig.downloadBodies = this.getBoolean(midlet, "Download-Bodies", MailConfig.downloadBodies);
      MailConfig.cacheLastMessage = this.getBoolean(midlet, "Cache-Last-Message", MailConfig.cacheLastMessage);
      MailConfig.maxFetch = this.getInt(midlet, "Max-Fetch", MailConfig.maxFetch);
      this.screen = new MailScreen(midlet);
      this.screen.maxMessages = this.getInt(midlet, "Max-Messages", this.screen.maxMessages);
   }

   private int getInt(MIDlet midlet, String key, int value) {
      String text = midlet.getAppProperty(key);
      // Surrounding spaces are trimmed before parsing.
      return text == null?value:Integer.parseInt(text.trim());
   }

   private boolean getBoolean(MIDlet midlet, String key, boolean value) {
      String text = midlet.getAppProperty(key);
      // Only the exact word true, after trimming, counts as true; TRUE or yes read as false.
      return text == null?value:"true".equals(text.trim());
   }
}
