import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Pop3Connection over a socket:// or ssl:// connection of the Generic Connection Framework.
 */
public class SocketPop3Connection extends Pop3Connection {
   private StreamConnection socket;
   private InputStream input;
   private OutputStream output;

   public void open(String address, boolean secure) throws IOException {
      this.socket = (StreamConnection)Connector.open((secure?"ssl://":"socket://") + address);
      this.input = this.socket.openInputStream();
      this.output = this.socket.openOutputStream();
      // An SSL stream reports nothing available until it is read.
      this.directRead = secure;
      this.connected = true;
   }

   public void write(byte[] data) throws IOException {
      this.output.write(data);
      // Each write is flushed at once, so a command reaches the server before its reply is read.
      this.output.flush();
   }

   public int read(byte[] target, int offset, int length) throws IOException {
      return this.input.read(target, offset, length);
   }

   public int available() throws IOException {
      return this.input.available();
   }

   public void close() throws IOException {
      this.connected = false;
      this.input.close();
      this.output.close();
      this.socket.close();
   }
}
