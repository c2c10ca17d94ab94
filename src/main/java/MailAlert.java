import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Shows "New mail" with a sound over the current screen.
 */
public class MailAlert extends Alert {
   public MailAlert() {
      super("Mail", "New mail", null, AlertType.ALARM);
      AlertType.ALARM.playSound(MailScreen.display);
      MailScreen.display.setCurrent(this);
   }
}
