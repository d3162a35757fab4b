/*
 * Keeps 44 score slots, each an int and a name, in static arrays that mirror the record store
 * "HighScores", where slot i is record i + 1. The first getScore or getName fills the arrays by
 * opening the store, reading every record and closing it again, and later reads use only the
 * arrays. saveScore writes one record, opening and closing the store itself when none is open, and
 * then updates the arrays even when the write failed. A store with no records is first filled with
 * 44 records of score 0 and an empty name, so every record id from 1 to 44 exists for setRecord.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreStore {
   private static int[] scores = new int[44];
   private static String[] names = new String[44];
   private static RecordStore store;
   private static boolean loaded;

   private ScoreStore() {
   }

   /**
    * Every record is a copy of the same bytes; on a store error the store is closed and store
    * becomes null, while openStore still goes on to set loaded.
    */
   private static void createEmptyRecords() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         byte[] record;
         int index;
         try {
            out.writeInt(0);
            out.writeUTF("");
            record = bytes.toByteArray();
            out.close();

            for(index = 0; index < 44; ++index) {
               store.addRecord(record, 0, record.length);
            }

         } catch (IOException e) {
            throw new RecordStoreException();
         }
      } catch (RecordStoreException e) {
         closeStore();
      }
   }

   private static void openStore() {
      try {
         store = RecordStore.openRecordStore("HighScores", true);
         // Once the arrays are filled, the open only serves saveScore's write, so reading is
         // skipped.
         if (loaded) {
            return;
         }

         if (store.getNumRecords() == 0) {
            createEmptyRecords();
         } else {
            for(int index = 0; index < 44; ++index) {
               byte[] record;
               // A record that fails to parse keeps its earlier array values.
               if ((record = store.getRecord(index + 1)) != null) {
                  try {
                     ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                     DataInputStream in = new DataInputStream(bytes);
                     scores[index] = in.readInt();
                     names[index] = in.readUTF();
                     in.close();
                  } catch (IOException e) {
                  }
               }
            }
         }

         // Not reached when opening throws, so the next read tries the load again.
         loaded = true;
      } catch (RecordStoreException e) {
      }
   }

   private static void closeStore() {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (RecordStoreException e) {
         }

         store = null;
      }

   }

   public static void saveScore(int index, int score, String name) {
      try {
         byte[] record;
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(score);
            out.writeUTF(name);
            record = bytes.toByteArray();
            out.close();
         } catch (IOException e) {
            throw new RecordStoreException();
         }

         // With no open store, the store is opened just for this write and closed in the finally
         // block, also when setRecord throws.
         if (store == null) {
            openStore();
            try {
               if (store != null) {
                  store.setRecord(index + 1, record, 0, record.length);
               }
            } finally {
               closeStore();
            }
         } else {
            store.setRecord(index + 1, record, 0, record.length);
         }
      } catch (RecordStoreException e) {
      }

      // The arrays change even if the write failed, so reads in this session see the new value; an
      // index outside 0..43 throws here.
      scores[index] = score;
      names[index] = name;
   }

   public static int getScore(int index) {
      // The first read loads all slots and closes the store again.
      if (!loaded) {
         openStore();
         closeStore();
      }

      return scores[index];
   }

   public static String getName(int index) {
      if (!loaded) {
         openStore();
         closeStore();
      }

      return names[index];
   }
}
