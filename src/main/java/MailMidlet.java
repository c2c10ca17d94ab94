/*
 * Starts the mail client once: sets the shared display, reads the settings, which also build the
 * screen, creates one Pop3Fetcher for each account and fills the status line. A later startApp
 * only shows the screen again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the settings, the screen and one Pop3Fetcher per account.
 */
public class MailMidlet extends MIDlet {
   public MailSettings settings;

   protected void startApp() {
      if(this.settings == null) {
         MailScreen.display = Display.getDisplay(this);
         this.settings = new MailSettings(this);
         for(int i = 0; i < this.settings.accounts.size(); ++i) {
            new Pop3Fetcher(this.settings, (MailAccount)this.settings.accounts.elementAt(i));
         }

         // This runs after the fetchers exist, so the status line lists every account.
         MailTask.refreshStatus();
      }

      MailScreen.display.setCurrent(this.settings.screen);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
