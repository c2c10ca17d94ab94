/*
 * Stores each message as one record, written with DataOutputStream as uid, from, subject, size,
 * status and a body flag, followed, when the flag is set, by the body's length and UTF-8 bytes.
 * load reads the fields back in that same order, so the two methods must change together. Every
 * method opens the store, creating it if it is absent, and closes it again. recordId ties a
 * message to its record: save adds a record when it is 0 and overwrites otherwise, and delete
 * removes a record by that id.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Keeps messages in the record store "mail", one record a message.
 */
public class MailStore {
   public void save(MailMessage message) throws MailException {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeUTF(message.uid);
         out.writeUTF(message.from);
         out.writeUTF(message.subject);
         out.writeInt(message.size);
         out.writeInt(message.status);
         out.writeBoolean(message.body != null);
         if(message.body != null) {
            // Not writeUTF, which stops at 64 KB.
            byte[] body = message.body.getBytes("UTF-8");
            out.writeInt(body.length);
            out.write(body);
         }

         byte[] data = bytes.toByteArray();
         RecordStore records = RecordStore.openRecordStore("mail", true);
         try {
            // The new id is written back into the message, so a second save of the same object
            // overwrites its record instead of adding a duplicate.
            if(message.recordId == 0) {
               message.recordId = records.addRecord(data, 0, data.length);
            } else {
               records.setRecord(message.recordId, data, 0, data.length);
            }
         } finally {
            records.closeRecordStore();
         }
      } catch(Exception e) {
         // Any failure, from encoding or from the record store, becomes a MailException with code
         // 7 that carries the exception's text, which getText then shows.
         throw new MailException(7, e.toString());
      }
   }

   public Vector load() {
      Vector messages = new Vector();
      try {
         RecordStore records = RecordStore.openRecordStore("mail", true);
         // Ids are walked from 1 up to the next free id, skipping deleted ones, so messages come
         // back in the order they were first added.
         for(int id = 1; id < records.getNextRecordID(); ++id) {
            try {
               DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(id)));
               MailMessage message = new MailMessage();
               message.recordId = id;
               message.uid = in.readUTF();
               message.from = in.readUTF();
               message.subject = in.readUTF();
               message.size = in.readInt();
               message.status = in.readInt();
               if(in.readBoolean()) {
                  byte[] body = new byte[in.readInt()];
                  in.readFully(body);
                  message.body = new String(body, "UTF-8");
               }

               messages.addElement(message);
            } catch(InvalidRecordIDException e) {
               // A deleted record leaves a gap in the ids.
            }
         }

         records.closeRecordStore();
      } catch(Exception e) {
         ;
      }

      return messages;
   }

   public void delete(MailMessage message) {
      try {
         RecordStore records = RecordStore.openRecordStore("mail", true);
         records.deleteRecord(message.recordId);
         records.closeRecordStore();
      } catch(Exception e) {
         ;
      }
   }
}
