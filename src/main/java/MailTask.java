import java.util.Hashtable;
import java.util.Vector;

/**
 * A job on one account, run in a thread of its own; state picks the job: 1 list, 2 download,
 * 3 open, 4 delete, 8 check, 16 disconnect, 0 idle. Subclasses speak the protocol.
 */
public abstract class MailTask implements Runnable {
   // Every task, one per account.
   public static Vector tasks = new Vector();
   public MailSettings settings;
   public MailAccount account;
   public MailScreen screen;
   public SocketPop3Connection connection = new SocketPop3Connection();
   public int state;
   // The message of a download or open job.
   public MailMessage message;
   public Hashtable uidMap = new Hashtable();
   public Hashtable pendingDeletes = new Hashtable();
   public boolean abortRequested;
   // The line that ends a multi-line reply.
   public String terminator;
   public String error;
   public boolean busy;

   public MailTask(MailSettings mailSettings, MailAccount mailAccount) {
      this.settings = mailSettings;
      this.account = mailAccount;
      this.screen = mailSettings.screen;
      tasks.addElement(this);
   }

   public void start(int state) {
      this.state = state;
      new Thread(this).start();
   }

   public synchronized void beginWork() {
      while(this.busy) {
         try {
            this.wait();
         } catch(Exception e) {
            ;
         }
      }

      this.busy = true;
   }

   public synchronized void endWork() {
      this.busy = false;
      this.notify();
   }

   public boolean isBusy() {
      return this.busy;
   }

   public void finish() {
      this.state = 0;
   }

   public void clearError() {
      this.error = null;
   }

   public void reportError(String text) {
      this.error = text;
      this.screen.log(text);
   }

   /**
    * Reads header lines up to the blank line and takes From and Subject. A terminator met first
    * is pushed back for the caller.
    */
   public void parseHeaders(MailMessage m) throws MailException {
      String line;
      while(!(line = this.connection.readLine()).trim().equals("")) {
         if(line.equals(this.terminator)) {
            this.connection.pushBack();
            return;
         }

         String lower = line.toLowerCase();
         if(lower.startsWith("from:")) {
            m.from = line.substring(5).trim();
         } else if(lower.startsWith("subject:")) {
            m.subject = line.substring(8).trim();
         }
      }
   }

   /**
    * Reads lines up to the terminator into the body, dropping the dot that POP3 adds before a line
    * starting with a dot.
    */
   public void readBody(MailMessage m) throws MailException {
      StringBuffer body = new StringBuffer();
      String line;
      while(!(line = this.connection.readLine()).equals(this.terminator)) {
         if(line.startsWith("..")) {
            line = line.substring(1);
         }

         body.append(line.substring(0, line.length() - (line.endsWith("\r\n")?2:1))).append('\n');
      }

      m.body = body.toString();
   }

   public void notifyNewMail() {
      this.screen.log("New mail: " + this.account.name);
   }

   /**
    * Rebuilds the status line: unread count, then each account, connected or not, with its last
    * error.
    */
   public static void refreshStatus() {
      if(tasks.isEmpty()) {
         return;
      }

      MailScreen screen = ((MailTask)tasks.elementAt(0)).screen;
      StringBuffer status = new StringBuffer("Unread: " + screen.unread);
      for(int i = 0; i < tasks.size(); ++i) {
         MailTask task = (MailTask)tasks.elementAt(i);
         status.append(" | ").append(task.account.name).append(task.connection.connected?" on":" off");
         if(task.error != null) {
            status.append(" ").append(task.error);
         }
      }

      screen.status = status.toString();
      screen.refresh();
   }

   public static boolean hasRunningTasks() {
      for(int i = 0; i < tasks.size(); ++i) {
         if(((MailTask)tasks.elementAt(i)).isBusy()) {
            return true;
         }
      }

      return false;
   }

   public static void resetTasks() {
      for(int i = 0; i < tasks.size(); ++i) {
         MailTask task = (MailTask)tasks.elementAt(i);
         task.finish();
         task.clearError();
      }
   }

   // Drops the body of a message that could not be saved.
   public static void discardMessage(MailMessage m) {
      m.body = null;
   }
}
