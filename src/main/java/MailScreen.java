/*
 * Draws the message list with a status line on top and a progress bar and the last log line at the
 * bottom, and turns each command into jobs on the accounts' MailTasks. The list mirrors the
 * MailStore records: rebuildList reloads it, addMessage puts new messages on top, and
 * removeMessage and finishSync delete from both the list and the store. The stored table remembers
 * uids so that fetched messages are not fetched again. Unread counts go through addUnread into
 * MailTask.refreshStatus, which rewrites the status line. Download and open jobs run in a helper
 * thread that waits on the message until its task notifies it.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The message list, newest first, with the status line above it and the progress and the last log
 * line below. Each command starts a job on the tasks of MailTask.
 */
public class MailScreen extends Canvas implements CommandListener {
   /**
    * Each command's priority is its index plus one, and only the last entry, Exit, gets the EXIT
    * type. commandAction dispatches on these labels, so renaming one here breaks its handler.
    */
   private static final String[] COMMANDS = {"Get mail", "Check", "Open", "Download", "Delete", "Disconnect", "Stop", "Exit"};
   /**
    * MailMidlet sets this before the screen is built; show and MailAlert draw on it.
    */
   public static Display display;
   public MailStore store = new MailStore();
   // -1 keeps every message.
   public int maxMessages = -1;
   public MailMessage lastMessage;
   // Set when a message was removed, so the last task to finish reloads the list.
   public boolean pendingRefresh;
   public Vector messages = new Vector();
   public int selected;
   public int unread;
   public String status = "";
   public String logLine = "";
   private String progressText;
   private int progressMax;
   private int progressValue;
   // The uids saved, or dropped by finishSync, so that they are not fetched again.
   private Hashtable stored = new Hashtable();
   private MIDlet midlet;

   public MailScreen(MIDlet midlet) {
      this.midlet = midlet;
      for(int i = 0; i < COMMANDS.length; ++i) {
         this.addCommand(new Command(COMMANDS[i], i == COMMANDS.length - 1?Command.EXIT:Command.SCREEN, i + 1));
      }

      this.setCommandListener(this);
      // Fills the list from the record store at construction, so saved messages appear before any
      // job runs.
      this.rebuildList();
   }

   public void log(String text) {
      this.logLine = text;
      System.out.println(text);
      this.refresh();
   }

   public void showProgress(String text, int max, int value) {
      this.progressText = text;
      this.progressMax = max;
      this.progressValue = value;
      this.refresh();
   }

   public void setProgressMax(int max) {
      this.showProgress(this.progressText, max, 0);
   }

   public void advanceProgress() {
      this.showProgress(this.progressText, this.progressMax, this.progressValue + 1);
   }

   public void clearProgress() {
      this.showProgress(null, 0, 0);
   }

   public void refresh() {
      this.repaint();
   }

   public boolean hasMessage(String uid) {
      return this.stored.containsKey(uid);
   }

   public void markStored(String uid) {
      this.stored.put(uid, uid);
   }

   public void addMessage(MailMessage m) {
      // A uid already in the list is ignored. A new one goes to index 0, so the newest message is
      // at the top.
      if(this.indexOf(m.uid) < 0) {
         this.messages.insertElementAt(m, 0);
      }
   }

   public void updateMessage(MailMessage m) {
      int index = this.indexOf(m.uid);
      if(index >= 0) {
         this.messages.setElementAt(m, index);
      }

      this.refresh();
   }

   public void addUnread(int count) {
      this.unread += count;
      MailTask.refreshStatus();
   }

   public void removeMessage(String uid) {
      int index = this.indexOf(uid);
      if(index >= 0) {
         this.store.delete((MailMessage)this.messages.elementAt(index));
      }

      // The stored mark is removed even when the uid is not in the list, so the message can be
      // fetched again.
      this.stored.remove(uid);
      this.pendingRefresh = true;
   }

   public void rebuildList() {
      Vector saved = this.store.load();
      this.messages.removeAllElements();
      // unread restarts from zero and is recounted from the saved status values. Each addUnread
      // also rewrites the status line.
      this.unread = 0;
      for(int i = 0; i < saved.size(); ++i) {
         MailMessage m = (MailMessage)saved.elementAt(i);
         this.addMessage(m);
         this.markStored(m.uid);
         if(m.status == 0) {
            this.addUnread(1);
         }
      }

      this.refresh();
   }

   // Drops the oldest messages beyond maxMessages from the list and the store.
   public void finishSync() {
      // Example: with maxMessages 1 and three listed messages, the two at the end, which are the
      // oldest, are removed from the list and the store.
      while(this.messages.size() > this.maxMessages) {
         MailMessage m = (MailMessage)this.messages.lastElement();
         this.messages.removeElement(m);
         this.store.delete(m);
         // An unread message dropped here also lowers the unread count.
         if(m.status == 0) {
            this.addUnread(-1);
         }
      }
   }

   public void commandAction(Command c, Displayable d) {
      String label = c.getLabel();
      // The selected message, or null when the list is empty or the selection is past its end.
      MailMessage m = this.selected < this.messages.size()?(MailMessage)this.messages.elementAt(this.selected):null;
      if(label.equals("Exit")) {
         this.midlet.notifyDestroyed();
      } else if(label.equals("Open") && m != null && m.body != null) {
         this.show(m);
      } else {
         // Every command other than Exit and a local Open goes to every task. Get mail, Check and
         // Disconnect start on each account, while Delete, Download and Open only reach the task
         // whose account name and "@" begin the message uid.
         for(int i = 0; i < MailTask.tasks.size(); ++i) {
            MailTask task = (MailTask)MailTask.tasks.elementAt(i);
            if(label.equals("Get mail")) {
               task.start(1);
            } else if(label.equals("Check")) {
               task.start(8);
            } else if(label.equals("Disconnect")) {
               task.start(16);
            } else if(label.equals("Stop")) {
               // Stop acts only on tasks with a job running: it cancels the connection, flags the
               // abort and starts a disconnect job (16).
               if(task.isBusy()) {
                  task.connection.cancel();
                  task.abortRequested = true;
                  task.start(16);
               }
            } else if(m != null && m.uid.startsWith(task.account.name + "@")) {
               if(label.equals("Delete")) {
                  // Deletes are queued by uid, so pressing Delete twice on one message queues it
                  // once; the delete job (4) works through the queue.
                  task.pendingDeletes.put(m.uid, m);
                  task.start(4);
               } else {
                  // Only Download (2) or an Open without a body reaches here.
                  this.fetch(task, m, label.equals("Open")?3:2);
               }
            }
         }
      }
   }

   protected void keyPressed(int keyCode) {
      int action = this.getGameAction(keyCode);
      // The selection moves one row at a time and stays inside the list; any other key only
      // repaints.
      if(action == UP && this.selected > 0) {
         --this.selected;
      } else if(action == DOWN && this.selected < this.messages.size() - 1) {
         ++this.selected;
      }

      this.repaint();
   }

   protected void paint(Graphics g) {
      int width = this.getWidth();
      int height = this.getHeight();
      int line = g.getFont().getHeight();
      int anchor = Graphics.TOP | Graphics.LEFT;
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, width, height);
      g.setColor(0);
      g.drawString(this.status, 0, 0, anchor);
      g.drawLine(0, line, width, line);
      // Rows between the status line and the two lines at the bottom, scrolled to the selection.
      int rows = height / line - 3;
      int first = this.selected < rows?0:this.selected - rows + 1;
      for(int i = first; i < this.messages.size() && i < first + rows; ++i) {
         MailMessage m = (MailMessage)this.messages.elementAt(i);
         // Row 0 holds the status line, so message rows start one line down, plus one pixel to
         // clear the separator.
         int y = (i - first + 1) * line + 1;
         g.setColor(0);
         if(i == this.selected) {
            g.setColor(0x0000C0);
            g.fillRect(0, y, width, line);
            g.setColor(0xFFFFFF);
         }

         g.drawString((m.status == 0?"* ":"  ") + m.from + ": " + m.subject, 2, y, anchor);
      }

      g.setColor(0);
      // Drawn only when progressMax is positive, which keeps the division below from dividing by
      // zero.
      if(this.progressMax > 0) {
         g.setColor(0xC0C0C0);
         // The width is progressValue's share of progressMax, capped at full width. For example, 3
         // of 12 on a 240-pixel screen fills 60 pixels.
         g.fillRect(0, height - 2 * line, width * Math.min(this.progressValue, this.progressMax) / this.progressMax, line);
         g.setColor(0);
      }

      if(this.progressText != null) {
         g.drawString(this.progressText, 0, height - 2 * line, anchor);
      }

      g.drawString(this.logLine, 0, height - line, anchor);
   }

   private int indexOf(String uid) {
      for(int i = 0; i < this.messages.size(); ++i) {
         if(((MailMessage)this.messages.elementAt(i)).uid.equals(uid)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Runs the download (2) or open (3) job of the message's task and waits for it in a thread of its
    * own, so the screen stays usable; the task notifies the message when it is done.
    */
   private void fetch(final MailTask task, final MailMessage m, final int state) {
      new Thread() {
         public void run() {
            // The lock is taken before the job starts and is released only by wait. A task
            // notifying m must hold this lock, so it cannot notify before the wait begins, and the
            // wake-up is not lost.
            synchronized(m) {
               task.message = m;
               task.start(state);
               try {
                  m.wait();
               } catch(Exception e) {
                  ;
               }
            }

            // Only an open job shows the message, and only if a body arrived; a download job only
            // fills in the body.
            if(state == 3 && m.body != null) {
               MailScreen.this.show(m);
            }
         }
      }.start();
   }

   // Shows the message until dismissed, marking it read.
   private void show(MailMessage m) {
      // Only the first view of an unread message saves it, lowers the unread count and redraws its
      // row. A failed save is logged, but the message stays marked read in memory.
      if(m.status == 0) {
         m.status = 1;
         try {
            this.store.save(m);
         } catch(MailException e) {
            this.log(e.getText());
         }

         this.addUnread(-1);
         this.updateMessage(m);
      }

      Alert alert = new Alert(m.subject, m.body, null, AlertType.INFO);
      alert.setTimeout(Alert.FOREVER);
      // Passing this screen as the next displayable returns the display to the list when the alert
      // is dismissed.
      display.setCurrent(alert, this);
   }
}
