/*
 * Runs the whole MIDlet end to end. GreenMail provides the SMTP and POP3 servers. start writes a
 * copy of mail.jad with overridden settings and boots or restarts the MIDlet. The helpers press
 * commands, move the selection and poll with until. Each test sends mail over SMTP, runs jobs
 * through the screen's commands, then checks the message list, the record store, the task errors
 * and the current displayable. Jobs run on their own threads, so every check after a command waits
 * on a condition such as idle instead of asserting at once.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

// The jobs, through the MIDlet in MicroEmulator's Headless mode against GreenMail, with the users of mail.jad.
class MailMidletTest {
   @RegisterExtension
   static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.ALL).withConfiguration(GreenMailConfiguration.aConfig().withUser("alice@localhost", "alice", "alice").withUser("bob@localhost", "bob", "bob"));
   static Path jad = Path.of("target", "test.jad");
   MailScreen screen;

   // Starts the MIDlet anew from mail.jad with the settings given over it; keepStore keeps the record store.
   void start(boolean keepStore, String... settings) throws Exception {
      String text = Files.readString(Path.of("mail.jad"));
      for(String setting : settings) {
         // Each setting has the form Key: value. Any line starting with that key and colon is
         // deleted and the new line appended, so Max-Fetch: 2 replaces the file's Max-Fetch line
         // or is simply added.
         text = text.replaceAll("(?m)^" + setting.substring(0, setting.indexOf(':') + 1) + ".*\n", "") + setting + "\n";
      }
      Files.writeString(jad, text);
      // The task list is static, so it is emptied before each start; otherwise the previous run's
      // tasks would stay in it and receive commands.
      MailTask.tasks.clear();
      if(MIDletBridge.getMicroEmulator() == null) {
         // The first start boots the emulator with the JAD. Later starts reuse it, wipe the mail
         // record store unless keepStore is set, and reinitialise the MIDlet so the settings are
         // read again.
         Headless.main(new String[] {"--appclassloader", "system", "MailMidlet", "--propertiesjad", jad.toString()});
      } else {
         if(!keepStore) {
            RecordStore.deleteRecordStore("mail");
         }
         ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      }
      this.screen = ((MailMidlet)MIDletBridge.getCurrentMIDlet()).settings.screen;
   }

   void send(String to, String subject, String body) {
      GreenMailUtil.sendTextEmail(to + "@localhost", "carol@localhost", subject, body, ServerSetupTest.SMTP);
   }

   void press(String label) {
      // The screen is made current first, because an open Alert carries other commands. The test
      // fails if the label is not among the screen's commands.
      MailScreen.display.setCurrent(this.screen);
      until(() -> MailScreen.display.getCurrent() == this.screen);
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      for(Object ui : display.getCurrentUI().getCommandsUI()) {
         Command command = ((CommandUI)ui).getCommand();
         if(command.getLabel().equals(label)) {
            display.commandAction(command, this.screen);
            return;
         }
      }
      fail(label);
   }

   // Presses DOWN until the message with this subject is selected.
   void select(String subject) {
      // Each step waits for the selection to change, so a subject missing from the list ends in
      // the until timeout once the selection stops at the end.
      while(!((MailMessage)this.screen.messages.get(this.screen.selected)).subject.equals(subject)) {
         int selected = this.screen.selected;
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(this.screen.getKeyCode(Canvas.DOWN));
         until(() -> this.screen.selected != selected);
      }
   }

   static void until(BooleanSupplier condition) {
      // Polls every 50 ms and fails after 15 seconds.
      for(long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ThreadUtil.sleep(50)) {
         assertTrue(System.currentTimeMillis() < end, "timed out");
      }
   }

   static boolean idle() {
      // Idle means every task is back at state 0 and no job holds it.
      return MailTask.tasks.stream().allMatch(task -> ((MailTask)task).state == 0 && !((MailTask)task).busy);
   }

   MailTask task(int account) {
      return (MailTask)MailTask.tasks.get(account);
   }

   Set<String> subjects() {
      Set<String> subjects = new HashSet<>();
      for(Object m : this.screen.messages) {
         subjects.add(((MailMessage)m).subject);
      }
      return subjects;
   }

   void getMail(int count) {
      this.press("Get mail");
      // Waits for both idle and the list size, since the list can reach the count before the jobs
      // finish.
      until(() -> idle() && this.screen.messages.size() == count);
   }

   @Test
   void getMailListsBothAccountsAndKeepsThem() throws Exception {
      this.send("alice", "A1", "one");
      this.send("alice", "A2", "two");
      // bob's account is the POP3S one.
      this.send("bob", "B1", "three");
      // The mail is sent before start, so the first Get mail finds all three messages.
      this.start(false);
      this.getMail(3);
      assertEquals(3, this.screen.unread);
      assertTrue(this.screen.status.startsWith("Unread: 3 | Plain on | Secure on"));
      assertEquals(Set.of("A1", "A2", "B1"), this.subjects());
      // A second Get mail must not add duplicates: the list and the store still hold three.
      this.getMail(3);
      assertEquals(3, this.screen.store.load().size());

      // Restarting with the store kept must rebuild the list and the unread count from the saved
      // records alone.
      this.start(true);
      assertEquals(Set.of("A1", "A2", "B1"), this.subjects());
      assertEquals(3, this.screen.unread);
   }

   @Test
   void limitsStopFetchingAndDropTheOldest() throws Exception {
      this.send("alice", "A1", "one");
      this.send("alice", "A2", "two");
      this.send("alice", "A3", "three");
      // Max-Fetch 2 lets only two of the three messages be fetched, and Max-Messages 1 then keeps
      // just one of them.
      this.start(false, "Max-Fetch: 2", "Max-Messages: 1");
      this.getMail(1);
      assertEquals(Set.of("A2"), this.subjects());
      assertEquals(1, this.screen.store.load().size());
   }

   @Test
   void downloadBodiesParsesHeadersAndUndoesDotStuffing() throws Exception {
      // The body has lines starting with one and two dots. The saved body must match the sent
      // lines, with CRLF turned into newlines.
      this.send("alice", "Dots", "first\r\n.dotted\r\n..two\r\n");
      this.start(false, "Download-Bodies: true");
      this.getMail(1);
      MailMessage m = (MailMessage)this.screen.store.load().get(0);
      assertEquals("carol@localhost", m.from);
      assertEquals("first\n.dotted\n..two\n", m.body);
   }

   @Test
   void wrongPasswordAndDeadServerAreReported() throws Exception {
      // Binding port 0 and closing the socket gives a port that is most likely unused, so
      // connecting to it is refused.
      try(ServerSocket free = new ServerSocket(0)) {
         free.close();
         this.start(false, "Account-1-Password: wrong", "Account-2-Port: " + free.getLocalPort());
      }
      this.press("Get mail");
      until(() -> idle() && this.task(0).error != null && this.task(1).error != null);
      // The expected error joins the code, its text and the account name Plain.
      assertEquals("21: Login failed/ Plain", this.task(0).error);
      assertTrue(this.task(1).error.contains("Connection refused"), this.task(1).error);
      assertTrue(this.screen.status.contains("Plain on 21: Login failed"));
   }

   @Test
   void openShowsTheMessageAndMarksItRead() throws Exception {
      this.send("alice", "Hello", "Hi Alice\r\n.dot");
      this.start(false, "Cache-Last-Message: true");
      this.getMail(1);
      this.press("Open");
      until(() -> MailScreen.display.getCurrent() instanceof Alert);
      // Everything up to the first blank line is stripped from the alert text, leaving the body
      // with its dotted line intact.
      assertEquals("Hi Alice\n.dot\n", ((Alert)MailScreen.display.getCurrent()).getString().replaceAll("(?s).*?\n\n", ""));
      assertEquals(0, this.screen.unread);
      assertEquals(1, ((MailMessage)this.screen.store.load().get(0)).status);
      // With Cache-Last-Message on, the opened message is also kept as lastMessage.
      assertEquals("Hello", this.screen.lastMessage.subject);
   }

   @Test
   void downloadedMessageOpensWithoutTheServer() throws Exception {
      this.send("alice", "Hello", "Hi Alice");
      this.start(false);
      this.getMail(1);
      this.press("Download");
      until(() -> ((MailMessage)this.screen.store.load().get(0)).body != null);
      // Download must not open an alert. Once the mailbox is purged, Open still shows the body,
      // because it comes from the listed copy and needs no job.
      assertFalse(MailScreen.display.getCurrent() instanceof Alert);
      greenMail.purgeEmailFromAllMailboxes();
      this.press("Open");
      assertTrue(((Alert)MailScreen.display.getCurrent()).getString().endsWith("Hi Alice\n"));
   }

   @Test
   void openingAMessageGoneFromTheServerReportsIt() throws Exception {
      this.send("alice", "Hello", "Hi Alice");
      this.start(false);
      this.getMail(1);
      greenMail.purgeEmailFromAllMailboxes();
      this.press("Open");
      // The message was purged after the listing, so the open job fails and its error reaches the
      // log line.
      until(() -> this.task(0).error != null);
      assertEquals("200: Message not on the server/ Plain", this.screen.logLine);
      // The failed job wakes the thread waiting for the message.
      until(() -> this.task(0).message == null);
   }

   @Test
   void deleteRemovesTheMessageFromServerListAndStore() throws Exception {
      this.send("alice", "A1", "one");
      this.send("alice", "A2", "two");
      this.send("bob", "B1", "three");
      this.start(false);
      this.getMail(3);
      // select presses DOWN until A1 is selected, whatever order the list holds.
      this.select("A1");
      this.press("Delete");
      until(() -> idle() && this.screen.messages.size() == 2);
      assertEquals(Set.of("A2", "B1"), this.subjects());
      assertEquals(2, this.screen.store.load().size());
      // Only A2 is left in alice's mailbox, and a later Get mail does not bring A1 back.
      assertEquals(1, greenMail.getReceivedMessagesForDomain("alice@localhost").length);
      this.getMail(2);
      assertEquals(Set.of("A2", "B1"), this.subjects());
   }

   @Test
   void checkAlertsOnlyOnNewMail() throws Exception {
      this.send("alice", "A1", "one");
      this.start(false);
      this.getMail(1);
      this.press("Check");
      // With no new mail, the screen must still be current after a second, so no MailAlert
      // appeared.
      Thread.sleep(1000);
      assertEquals(this.screen, MailScreen.display.getCurrent());
      this.send("alice", "A2", "two");
      this.press("Check");
      until(() -> MailScreen.display.getCurrent() instanceof MailAlert);
      assertEquals("New mail: Plain", this.screen.logLine);
   }

   @Test
   void keepAliveDisconnectAndStop() throws Exception {
      this.send("alice", "A1", "one");
      this.start(false);
      this.getMail(1);
      // The NOOP that the keep-alive timer sends every 30 s, after the headers-only listing.
      assertTrue(((Pop3Fetcher)this.task(0)).ping());
      this.press("Disconnect");
      until(() -> !this.task(0).connection.connected && !this.task(1).connection.connected);

      // A server socket that never answers keeps the job waiting. The read timeout is long enough
      // that Stop, not the timeout, ends the job.
      try(ServerSocket silent = new ServerSocket(0)) {
         this.start(false, "Account-1-Port: " + silent.getLocalPort(), "Read-Timeout: 60000");
         this.press("Get mail");
         // Stop while the job waits on the silent server; a job resumes its connection as it begins.
         until(() -> this.task(0).connection.connected);
         this.press("Stop");
         // After Stop, the task must be free and its connection closed.
         until(() -> !this.task(0).busy && !this.task(0).connection.connected);
      }
   }
}
