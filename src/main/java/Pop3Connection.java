/*
 * Sends and receives text lines over a byte stream whose raw open, write, read, available and
 * close come from a subclass. A 1024-byte buffer with a read position and a valid length sits
 * under readLine, which builds each line in a shared StringBuffer; pushBack makes the next
 * readLine hand back that same line. The cancelled flag, set by cancel and cleared by resume,
 * makes sendLine, readLine and discardInput throw code 5. Callers should use discardInput to drop
 * leftover bytes before starting a new exchange.
 */
import java.io.IOException;

public abstract class Pop3Connection {
   public boolean connected;
   public boolean cancelled;
   public boolean directRead = false;
   public int readPos;
   public int bufLen;
   /**
    * readPos is the next unconsumed index into this buffer and bufLen the count of valid bytes;
    * readPos >= bufLen means a refill is due.
    */
   public byte[] buffer = new byte[1024];
   public StringBuffer lineBuffer = new StringBuffer();
   public boolean pushedBack;

   public abstract void open(String address, boolean secure) throws IOException;

   public abstract void write(byte[] data) throws IOException;

   public abstract int read(byte[] target, int offset, int length) throws IOException;

   public abstract int available() throws IOException;

   public abstract void close() throws IOException;

   public final void cancel() {
      this.cancelled = true;
   }

   public final void resume() {
      this.cancelled = false;
   }

   /**
    * CRLF is appended and the whole line goes out in one write; failures of any kind are rethrown
    * as code 3.
    */
   public final void sendLine(String line) throws MailException {
      if(this.cancelled) {
         throw new MailException(5);
      } else {
         try {
            this.write((line + "\r\n").getBytes());
         } catch(Exception e) {
            throw new MailException(3, e.toString());
         }
      }
   }

   /**
    * Refills the buffer only when it is used up, so bytes after one newline stay buffered for the
    * next call, and the returned line keeps its CR and LF.
    */
   public final String readLine() throws MailException {
      if(this.pushedBack) {
         this.pushedBack = false;
         return this.lineBuffer.toString();
      } else {
         this.lineBuffer.delete(0, this.lineBuffer.length());
         int waited = 0;

         try {
            readLoop:
            while(!this.cancelled) {
               char ch;
               do {
                  if(this.readPos >= this.bufLen) {
                     if(this.directRead) {
                        while((this.bufLen = this.read(this.buffer, 0, this.buffer.length)) == 0) {
                           // waited counts 100 ms sleeps and is tested before each sleep: with
                           // readTimeout 3000 the loop sleeps 31 times (waited 3100) before
                           // throwing code 4.
                           if(waited > MailConfig.readTimeout) {
                              throw new MailException(4);
                           }

                           ThreadUtil.sleep(100);
                           waited += 100;
                        }
                     } else {
                        int pending;
                        while((pending = this.available()) == 0) {
                           if(waited > MailConfig.readTimeout) {
                              throw new MailException(4);
                           }

                           ThreadUtil.sleep(100);
                           waited += 100;
                        }

                        // Never asks for more than the buffer holds, even when more bytes are
                        // pending.
                        int length = pending > this.buffer.length?this.buffer.length:pending;
                        this.bufLen = this.read(this.buffer, 0, length);
                     }

                     if(this.bufLen == -1) {
                        throw new MailException(2);
                     }

                     // waited is reset after each successful refill, so the timeout limits each
                     // silent gap rather than the whole line; continue re-checks the cancel flag
                     // before reading on.
                     this.readPos = 0;
                     waited = 0;
                     continue readLoop;
                  }

                  // Each byte becomes one char in the 0 to 255 range.
                  ch = (char)(this.buffer[this.readPos] & 0xFF);
                  ++this.readPos;
                  this.lineBuffer.append(ch);
               } while(ch != '\n');

               return this.lineBuffer.toString();
            }
         } catch(IOException e) {
            throw new MailException(2, e.toString());
         }

         if(this.cancelled) {
            throw new MailException(5);
         }

         return "";
      }
   }

   /**
    * Works because lineBuffer is only cleared when a fresh line is read, so it still holds the
    * last line returned.
    */
   public final void pushBack() {
      this.pushedBack = true;
   }

   /**
    * Drains in chunks with a 100 ms pause between them so trailing data can arrive, swallows any
    * read error, then resets the buffer indices so bytes already buffered are dropped as well.
    */
   public final void discardInput() throws MailException {
      if(this.connected) {
         try {
            int pending;
            while((pending = this.available()) != 0 && !this.cancelled) {
               int length = pending > this.buffer.length?this.buffer.length:pending;
               this.read(this.buffer, 0, length);
               Thread.sleep(100L);
            }
         } catch(Exception e) {
            ;
         }
      }

      if(this.cancelled) {
         throw new MailException(5);
      } else {
         this.readPos = 0;
         this.bufLen = 0;
         this.pushedBack = false;
      }
   }
}
