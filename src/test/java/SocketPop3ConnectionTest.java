/*
 * Checks SocketPop3Connection's line reading, push-back, discarding, cancelling and end-of-stream
 * against a local ServerSocket peer whose raw bytes the test writes. The steps share one stream,
 * so their order matters.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

// Pop3Connection's rules through SocketPop3Connection on a local socket.
class SocketPop3ConnectionTest {
   @Test
   void rules() throws Exception {
      // Longer than the 300 ms delay below, so the split line still arrives in time.
      MailConfig.readTimeout = 500;
      try(ServerSocket server = new ServerSocket(0)) {
         SocketPop3Connection connection = new SocketPop3Connection();
         connection.open("localhost:" + server.getLocalPort(), false);
         Socket peer = server.accept();
         OutputStream out = peer.getOutputStream();

         out.write("+OK hel".getBytes());
         // Finishes the line on another thread 300 ms later, so readLine must wait across a
         // partial line.
         CompletableFuture.runAsync(() -> {
            ThreadUtil.sleep(300);
            try {
               out.write("lo\r\n".getBytes());
            } catch(Exception e) {
               throw new RuntimeException(e);
            }
         });
         assertEquals("+OK hello\r\n", connection.readLine());
         // pushBack makes the next readLine return the same line.
         connection.pushBack();
         assertEquals("+OK hello\r\n", connection.readLine());
         out.write("next\r\n".getBytes());
         assertEquals("next\r\n", connection.readLine());
         // A byte above 0x7F is one Latin-1 character.
         out.write("caf\u00e9\r\n".getBytes("ISO-8859-1"));
         assertEquals("caf\u00e9\r\n", connection.readLine());

         out.write("junk\r\njunk\r\n".getBytes());
         // Lets both junk lines arrive before discardInput drops them, so readLine then sees +OK.
         Thread.sleep(200);
         connection.discardInput();
         out.write("+OK\r\n".getBytes());
         assertEquals("+OK\r\n", connection.readLine());

         // Nothing more is sent, so the read fails with code 4.
         assertEquals(4, assertThrows(MailException.class, connection::readLine).code);

         // Reads and writes fail with code 5 until resume.
         connection.cancel();
         assertEquals(5, assertThrows(MailException.class, connection::readLine).code);
         assertEquals(5, assertThrows(MailException.class, () -> connection.sendLine("NOOP")).code);
         connection.resume();

         // A closed stream is seen by a direct read.
         connection.directRead = true;
         // The direct read sees the ended stream as code 2.
         peer.close();
         assertEquals(2, assertThrows(MailException.class, connection::readLine).code);
      }
   }
}
