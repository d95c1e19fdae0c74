/*
 * Loads and saves the browser's settings and several byte blobs through MIDP record stores.
 * Settings records carry a two-byte type tag: 10001 for prefs, 10002 for options, 10003 for the
 * last URL and 10004 for the account. Blob records start with a UTF key, then an int length, then
 * the bytes. Each load and save opens its store, finds the record by tag or key with a linear
 * scan, reads or writes it, and closes the store before returning. The build and load methods for
 * options and prefs must keep the same field order, because the records carry no field names.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Settings held as statics and persisted in the RMS store named by AppUtils.storeNames[0] as typed
 * records; bookmarks, history and downloads go in named records in other stores.
 */
public final class RecordSettings {
   /**
    * These initial values are the same defaults resetDefaults restores, with three exceptions: it
    * derives tabLayout and backlightLevel, and it leaves tabMode and touchMode unchanged.
    */
   public static byte textSize = 0;
   public static byte imageMode = 3;
   public static byte networkMode = 0;
   /**
    * Stays -1 until resetDefaults or loadOptions sets it; it is the last byte of the options
    * record.
    */
   public static byte backlightLevel = -1;
   public static byte pageCacheMode = 0;
   public static byte dataSizeLimit = 4;
   public static byte scrollBarSize = 0;
   public static byte downloadType = 0;
   public static byte textEncoding = 1;
   public static boolean smoothScroll = true;
   public static boolean fullScreenMode = false;
   public static byte userAgentType = 0;
   public static byte tabLayout = 0;
   /**
    * Private, yet written to and read from the prefs record as its second byte.
    */
   private static byte tabMode = 1;
   public static byte toolbarStyle = 1;
   public static boolean cookiesEnabled = true;
   public static boolean popupsBlocked = true;
   public static boolean autoFillEnabled = true;
   public static boolean privateBrowsing = false;
   public static boolean saveForms = true;
   public static boolean fullScreen = true;
   /**
    * The only int in the prefs record, so it takes four bytes there.
    */
   private static int recordStoreSizeLimit = 300;
   public static byte browseMode = 1;
   public static byte theme = 0;
   public static byte rotateDirection = 0;
   public static byte proxyIndex = 0;
   /**
    * Not part of either record, so within this class only resetDefaults changes it.
    */
   public static boolean showStatusBar = true;
   public static byte restoreTabs = 0;
   /**
    * Set to 1 at startup on a pointer device when cached data is used; not stored.
    */
   public static byte touchMode = 0;

   /**
    * Opens the named store with private access, creating it if absent, and gives null when it
    * cannot. With recreate set, the old store and all its records are deleted first.
    */
   private static final RecordStore openStore(String name, boolean recreate) {
      RecordStore store = null;
      boolean retried = false;

      // Deleting a store that does not exist throws, and that is ignored, so recreate also works
      // when the store was never made.
      try {
         if(recreate) {
            RecordStore.deleteRecordStore(name);
         }
      } catch (Exception e) {
         ;
      }

      while(true) {
         try {
            store = RecordStore.openRecordStore(name, true, 0, false);
         } catch (RecordStoreNotFoundException e) {
            ;
         } catch (Exception e) {
            // One retry only: a second failure leaves store null and the loop returns it.
            if(!retried) {
               // the store may be broken: drop it once and try again
               retried = true;
               closeStore(null);

               try {
                  RecordStore.deleteRecordStore(name);
               } catch (Exception e1) {
                  ;
               }

               continue;
            }
         }

         return store;
      }
   }

   /**
    * Gives 0 when fewer than requiredSize bytes are free, after showing errorTexts[5] for 3000 ms.
    * It gives 2 when the store is not open and 1 otherwise. Callers only test for 0, so a result
    * of 2 lets the write go ahead.
    */
   private static int checkStoreSpace(RecordStore store, boolean showAlert, int requiredSize) {
      try {
         if(store.getSizeAvailable() < requiredSize) {
            AppUtils.showAlert(WebClient.browserScreen.display, WebClient.errorTexts[5], null, 3000);
            return 0;
         }
      } catch (RecordStoreNotOpenException e) {
         return 2;
      }

      return 1;
   }

   /**
    * Reads the leading UTF key of each record and returns the id of the first match in enumeration
    * order, or -1. Duplicate keys resolve to whichever record the enumeration yields first. A
    * record whose start is not a readable UTF string throws inside the loop and is skipped.
    */
   private static int findRecordIdByName(RecordStore store, String name) {
      if(store != null && name != null) {
         try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            int count = records.numRecords();

            // Loops numRecords times, taking one id per pass from the unordered, unfiltered
            // enumeration.
            for(int index = 1; index <= count; ++index) {
               int recordId = records.nextRecordId();
               byte[] record = store.getRecord(recordId);
               ByteArrayInputStream bytes = new ByteArrayInputStream(record);
               DataInputStream input = new DataInputStream(bytes);

               try {
                  if(name.equals(input.readUTF())) {
                     try {
                        int found = recordId;
                        input.close();
                        bytes.close();
                        return found;
                     } catch (Exception e) {
                        return recordId;
                     }
                  }
               } catch (Exception e) {
                  continue;
               } finally {
                  // The finally also runs on the return path, so both streams are closed whether
                  // or not the key matched.
                  try {
                     input.close();
                     bytes.close();
                  } catch (Exception e) {
                     ;
                  }
               }
            }

            return -1;
         } catch (Exception e) {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Compares the first two bytes of each record, through AppUtils.readShort, with the tag that
    * saveRecordBytes writes. It returns the first matching id, or -1 when the store is null,
    * nothing matches or the enumeration fails.
    */
   private static int findRecordIdByType(RecordStore store, short type) {
      if(store == null) {
         return -1;
      } else {
         try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            int count = records.numRecords();

            for(int index = 1; index <= count; ++index) {
               int recordId = records.nextRecordId();
               byte[] record = store.getRecord(recordId);
               int recordType = AppUtils.readShort(record, 0);
               if(recordType == type) {
                  return recordId;
               }
            }

            return -1;
         } catch (Exception e) {
            return -1;
         }
      }
   }

   /**
    * The three write helpers synchronize on the class, the same lock the synchronized save methods
    * hold.
    */
   private static synchronized void addRecord(RecordStore store, byte[] data) throws RecordStoreException {
      store.addRecord(data, 0, data.length);
   }

   private static synchronized void replaceRecord(RecordStore store, byte[] data, int recordId) throws RecordStoreException {
      store.setRecord(recordId, data, 0, data.length);
   }

   private static synchronized void removeRecord(RecordStore store, int recordId) throws RecordStoreException {
      store.deleteRecord(recordId);
   }

   /**
    * A null store is ignored, and close errors are swallowed so callers can close on any exit
    * path.
    */
   private static void closeStore(RecordStore store) {
      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Stores data under key and returns true once the write succeeds. It replaces the record with
    * that key or appends a new one. For example, key "ext:his" with 10 data bytes gives 2+7 bytes
    * for the key, 4 for the length and 10 for the data: a 23-byte record.
    */
   private static synchronized boolean saveNamedRecord(byte[] data, String storeName, String key) {
      RecordStore store;
      if((store = openStore(storeName, false)) == null) {
         return false;
      } else if(checkStoreSpace(store, true, data.length) == 0) {
         closeStore(store);
         // only bookmarks and cd downloads may wipe the store to make room
         boolean mayRecreate = false;
         if(key != null) {
            if("ext:bmk".equals(key)) {
               mayRecreate = true;
            } else if("ext:cd_d".equals(key)) {
               mayRecreate = true;
            }
         }

         if(!mayRecreate) {
            return false;
         }

         // Recreating empties the whole store, so other keys in it, such as history beside
         // bookmarks, are lost as well. No second space check follows.
         if((store = openStore(storeName, true)) == null) {
            return false;
         }
      }

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      try {
         // writeUTF throws on a null key, and the outer catch turns that into false.
         output.writeUTF(key);
         output.writeInt(data.length);
         output.write(data, 0, data.length);
         bytes.flush();
         byte[] record = bytes.toByteArray();
         // After a recreate the store is empty, so this gives -1 and writeRecord appends.
         int recordId = findRecordIdByName(store, key);

         try {
            return writeRecord(record, store, recordId);
         } catch (Exception e) {
            try {
               removeRecord(store, recordId);
            } catch (Exception e1) {
               ;
            } finally {
               addRecord(store, record);
            }
         }
      } catch (Throwable e) {
         return false;
      } finally {
         try {
            output.close();
            bytes.close();
         } catch (Exception e) {
            ;
         }

         // Closes the store on every exit, including the false return from the catch.
         closeStore(store);
      }

      return true;
   }

   /**
    * Returns the bytes saved under key, or null when the store cannot open, no record has that key
    * or parsing fails before the array is allocated. The key is read and dropped, and the int
    * length sizes the result.
    */
   private static byte[] loadNamedRecord(String storeName, String key) {
      byte[] data = null;
      RecordStore store;
      if((store = openStore(storeName, false)) == null) {
         return null;
      } else {
         int recordId;
         if((recordId = findRecordIdByName(store, key)) == -1) {
            closeStore(store);
            return null;
         } else {
            ByteArrayInputStream bytes = null;
            DataInputStream input = null;

            try {
               byte[] record = store.getRecord(recordId);
               bytes = new ByteArrayInputStream(record);
               input = new DataInputStream(bytes);
               input.readUTF();
               int length = input.readInt();
               data = new byte[length];
               // One read call; from a byte-array stream it copies at most the bytes left in the
               // record.
               input.read(data);
            } catch (Exception e) {
               ;
            } finally {
               // In finally, so the store is released even when parsing throws.
               closeStore(store);

               try {
                  if(input != null) {
                     input.close();
                  }

                  if(bytes != null) {
                     bytes.close();
                  }
               } catch (Exception e) {
                  ;
               }

            }

            return data;
         }
      }
   }

   /**
    * Bookmarks and history share storeNames[1] and differ only by key.
    */
   public static final boolean saveBookmarks(byte[] data) {
      return saveNamedRecord(data, AppUtils.storeNames[1], "ext:bmk");
   }

   public static final byte[] loadBookmarks() {
      return loadNamedRecord(AppUtils.storeNames[1], "ext:bmk");
   }

   public static final synchronized boolean saveHistory(byte[] data) {
      return saveNamedRecord(data, AppUtils.storeNames[1], "ext:his");
   }

   public static final byte[] loadHistory() {
      return loadNamedRecord(AppUtils.storeNames[1], "ext:his");
   }

   /**
    * Downloads and cd downloads share storeNames[2]. When that store is full, a cd-downloads save
    * recreates it and drops both.
    */
   public static final synchronized boolean saveDownloads(byte[] data) {
      return saveNamedRecord(data, AppUtils.storeNames[2], "ext:dws");
   }

   public static final byte[] loadDownloads() {
      return loadNamedRecord(AppUtils.storeNames[2], "ext:dws");
   }

   public static final synchronized boolean saveCdDownloads(byte[] data) {
      return saveNamedRecord(data, AppUtils.storeNames[2], "ext:cd_d");
   }

   public static final byte[] loadCdDownloads() {
      return loadNamedRecord(AppUtils.storeNames[2], "ext:cd_d");
   }

   /**
    * Called before the options and prefs are written. Every save above writes its record and closes
    * its store at once, so nothing is left pending here.
    */
   public static final void commit() {
   }

   /**
    * Writes the current prefs statics as the tag-10001 record. If buildPrefsBytes gives null,
    * saveRecordBytes throws on data.length, and the catch here turns that into false.
    */
   public static final boolean savePrefs() {
      boolean saved = false;
      byte[] data = buildPrefsBytes();

      try {
         // saveRecordBytes gives false when the store cannot open, lacks room or the write fails.
         saved = saveRecordBytes(data, (short)10001);
      } catch (Exception e) {
         ;
      }

      return saved;
   }

   /**
    * Same flow as savePrefs for the options record under tag 10002, but synchronized on the class.
    */
   public static final synchronized boolean saveOptions() {
      boolean saved = false;
      byte[] data = buildOptionsBytes();

      try {
         saved = saveRecordBytes(data, (short)10002);
      } catch (Exception e) {
         ;
      }

      return saved;
   }

   /**
    * Reads the options record into the statics in the order buildOptionsBytes writes them. If the
    * record ends early, readByte throws after some fields are already set; those fields keep their
    * new values and the method returns false, since loaded is still false then.
    */
   public static final boolean loadOptions() {
      boolean loaded = false;
      RecordStore store;
      if((store = openStore(AppUtils.storeNames[0], false)) == null) {
         return false;
      } else {
         int recordId;
         if((recordId = findRecordIdByType(store, (short)10002)) == -1) {
            closeStore(store);
            return false;
         } else {
            try {
               byte[] record = store.getRecord(recordId);
               ByteArrayInputStream bytes = new ByteArrayInputStream(record);
               DataInputStream input;
               (input = new DataInputStream(bytes)).readShort();
               textSize = input.readByte();
               imageMode = input.readByte();
               networkMode = input.readByte();
               pageCacheMode = input.readByte();
               dataSizeLimit = input.readByte();
               downloadType = input.readByte();
               textEncoding = input.readByte();
               smoothScroll = input.readBoolean();
               fullScreenMode = input.readBoolean();
               theme = input.readByte();
               rotateDirection = input.readByte();
               scrollBarSize = input.readByte();
               backlightLevel = input.readByte();
               loaded = true;
               input.close();
               bytes.close();
               return true;
            } catch (Throwable e) {
               return loaded;
            } finally {
               closeStore(store);
            }
         }
      }
   }

   /**
    * Reads the prefs record in buildPrefsBytes order. On a short or unreadable record, the fields
    * read before the failure keep their new values and the method returns false.
    */
   public static final boolean loadPrefs() {
      RecordStore store;
      if((store = openStore(AppUtils.storeNames[0], false)) == null) {
         return false;
      } else {
         int recordId;
         if((recordId = findRecordIdByType(store, (short)10001)) == -1) {
            closeStore(store);
            return false;
         } else {
            try {
               byte[] record = store.getRecord(recordId);
               ByteArrayInputStream bytes = new ByteArrayInputStream(record);
               DataInputStream input;
               (input = new DataInputStream(bytes)).readShort();
               userAgentType = input.readByte();
               tabMode = input.readByte();
               browseMode = input.readByte();
               recordStoreSizeLimit = input.readInt();
               cookiesEnabled = input.readBoolean();
               popupsBlocked = input.readBoolean();
               autoFillEnabled = input.readBoolean();
               privateBrowsing = input.readBoolean();
               saveForms = input.readBoolean();
               fullScreen = input.readBoolean();
               // These two bytes are written as false by buildPrefsBytes; reading and dropping
               // them keeps the later fields aligned.
               input.readBoolean();
               input.readBoolean();
               tabLayout = input.readByte();
               toolbarStyle = input.readByte();
               restoreTabs = input.readByte();
               proxyIndex = input.readByte();
               input.close();
               bytes.close();
            } catch (Throwable e) {
               return false;
            } finally {
               closeStore(store);
            }

            // A full read returns true.
            return true;
         }
      }
   }

   /**
    * Produces 13 bytes: seven option bytes, two booleans, then theme, rotateDirection,
    * scrollBarSize and backlightLevel. saveRecordBytes adds the 2-byte tag, making a 15-byte
    * record. Null comes back only if a write throws.
    */
   private static byte[] buildOptionsBytes() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      byte[] data;
      try {
         output.writeByte(textSize);
         output.writeByte(imageMode);
         output.writeByte(networkMode);
         output.writeByte(pageCacheMode);
         output.writeByte(dataSizeLimit);
         output.writeByte(downloadType);
         output.writeByte(textEncoding);
         output.writeBoolean(smoothScroll);
         output.writeBoolean(fullScreenMode);
         output.writeByte(theme);
         output.writeByte(rotateDirection);
         output.writeByte(scrollBarSize);
         output.writeByte(backlightLevel);
         data = bytes.toByteArray();
      } catch (Throwable e) {
         return null;
      } finally {
         try {
            output.close();
            bytes.close();
         } catch (Exception e) {
            ;
         }

      }

      return data;
   }

   /**
    * Produces 19 bytes: three bytes, a 4-byte int, eight booleans and four bytes. With the tag the
    * record is 21 bytes. The order must match loadPrefs exactly.
    */
   private static byte[] buildPrefsBytes() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      byte[] data;
      try {
         output.writeByte(userAgentType);
         output.writeByte(tabMode);
         output.writeByte(browseMode);
         output.writeInt(recordStoreSizeLimit);
         output.writeBoolean(cookiesEnabled);
         output.writeBoolean(popupsBlocked);
         output.writeBoolean(autoFillEnabled);
         output.writeBoolean(privateBrowsing);
         output.writeBoolean(saveForms);
         output.writeBoolean(fullScreen);
         // These two constant booleans fill the slots that loadPrefs reads and drops.
         output.writeBoolean(false);
         output.writeBoolean(false);
         output.writeByte(tabLayout);
         output.writeByte(toolbarStyle);
         output.writeByte(restoreTabs);
         output.writeByte(proxyIndex);
         data = bytes.toByteArray();
      } catch (Throwable e) {
         return null;
      } finally {
         try {
            output.close();
            bytes.close();
         } catch (Exception e) {
            ;
         }

      }

      return data;
   }

   /**
    * Stores the URL under tag 10003 with the platform default encoding, which loadLastUrl also
    * uses to decode. url must not be null, and whether the save succeeded is not reported.
    */
   public static final synchronized void saveLastUrl(String url) {
      saveRecordBytes(url.getBytes(), (short)10003);
   }

   public static final String loadLastUrl() {
      byte[] data;
      // Null when the store cannot open or no 10004… rather, no tag-10003 record exists.
      if((data = loadRecordBytes((short)10003)) == null) {
         return null;
      } else {
         return new String(data);
      }
   }

   /**
    * Encodes AppHost.serialNumber and then AppHost.accountPassword as two UTF strings and saves
    * them under tag 10004. If encoding throws, for example on a null field, data stays the empty
    * array and an empty payload is saved.
    */
   public static final void saveAccount() {
      String name = AppHost.serialNumber;
      String password = AppHost.accountPassword;
      byte[] data = new byte[0];
      ByteArrayOutputStream bytes = null;
      DataOutputStream output = null;

      try {
         bytes = new ByteArrayOutputStream();
         output = new DataOutputStream(bytes);
         output.writeUTF(name);
         output.writeUTF(password);
         data = bytes.toByteArray();
         output.close();
         bytes.close();
      } catch (Exception e) {
         ;
      }

      saveRecordBytes(data, (short)10004);
   }

   /**
    * Parses the tag-10004 record back into AppHost.serialNumber and accountPassword in the order
    * saveAccount wrote them. It returns null only when no record is found. If the payload is empty
    * or short, readUTF throws and the returned serialNumber keeps its earlier value.
    */
   public static final String loadAccount() {
      byte[] data;
      if((data = loadRecordBytes((short)10004)) == null) {
         return null;
      } else {
         ByteArrayInputStream bytes = null;
         DataInputStream input = null;

         try {
            bytes = new ByteArrayInputStream(data);
            input = new DataInputStream(bytes);
            AppHost.serialNumber = input.readUTF();
            AppHost.accountPassword = input.readUTF();
            bytes.close();
            input.close();
         } catch (Exception e) {
            ;
         }

         return AppHost.serialNumber;
      }
   }

   /**
    * Opens storeNames[0], finds the record by tag and returns its payload without the tag, or null
    * when either step fails. The store is closed before returning.
    */
   private static byte[] loadRecordBytes(short type) {
      RecordStore store;
      if((store = openStore(AppUtils.storeNames[0], false)) == null) {
         return null;
      } else {
         byte[] data = readRecordPayload(store, findRecordIdByType(store, type));
         closeStore(store);
         return data;
      }
   }

   /**
    * Returns false, writing nothing, when the store cannot open or lacks room (checkStoreSpace
    * shows the alert), and false when the write fails.
    */
   private static synchronized boolean saveRecordBytes(byte[] data, short type) {
      RecordStore store;
      if((store = openStore(AppUtils.storeNames[0], false)) == null) {
         return false;
      } else if(checkStoreSpace(store, true, data.length) == 0) {
         closeStore(store);
         return false;
      } else {
         // A result of -1 makes writeRecord append; otherwise the record with this tag is
         // overwritten in place and keeps its id.
         int recordId = findRecordIdByType(store, type);
         // each record starts with its two-byte type tag
         byte[] header = new byte[2];
         // High byte first: 10001 is 0x2711, so the header becomes 0x27, 0x11.
         header[0] = (byte)(type >> 8);
         header[1] = (byte)type;
         byte[] record = AppUtils.concatBytes(header, data);
         boolean written = writeRecord(record, store, recordId);
         closeStore(store);
         return written;
      }

   }

   /**
    * recordId -1 means append; returns false when the store errors, true once the record is
    * written.
    */
   private static boolean writeRecord(byte[] data, RecordStore store, int recordId) {
      try {
         if(recordId != -1) {
            replaceRecord(store, data, recordId);
         } else {
            addRecord(store, data);
         }
      } catch (Exception e) {
         return false;
      }

      return true;
   }

   /**
    * Strips the 2-byte tag; a 15-byte options record yields a 13-byte payload. Null comes back for
    * -1. A record under two bytes makes the array size negative, and the catch turns that into
    * null.
    */
   private static byte[] readRecordPayload(RecordStore store, int recordId) {
      try {
         if(recordId == -1) {
            return null;
         } else {
            byte[] record = store.getRecord(recordId);
            byte[] payload = new byte[record.length - 2];
            System.arraycopy(record, 2, payload, 0, payload.length);
            return payload;
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Resets AppHost's account, query and site strings and the settings statics to their defaults,
    * then writes options and then prefs. The account record in storeNames[0] is not rewritten
    * here, and tabMode and touchMode keep their current values.
    */
   public static final void resetDefaults() {
      AppHost.serialNumber = "";
      AppHost.accountPassword = "";
      AppHost.queryString = "";
      AppHost.siteName = "";
      textSize = 0;
      imageMode = 3;
      networkMode = 0;
      pageCacheMode = 0;
      dataSizeLimit = 4;
      scrollBarSize = 0;
      downloadType = 0;
      textEncoding = 1;
      smoothScroll = true;
      fullScreenMode = false;
      userAgentType = 0;
      cookiesEnabled = true;
      popupsBlocked = true;
      autoFillEnabled = true;
      privateBrowsing = false;
      saveForms = true;
      fullScreen = true;
      recordStoreSizeLimit = 300;
      browseMode = 1;
      showStatusBar = true;
      // tabLayout defaults to 1 only when AppUtils.platformType is 3, and to 0 otherwise.
      tabLayout = (byte)(AppUtils.platformType == 3?1:0);
      toolbarStyle = 1;
      theme = 0;
      rotateDirection = 0;
      // Points at the last entry of Backlight.backlightLevels.
      backlightLevel = (byte)(Backlight.backlightLevels.length - 1);
      proxyIndex = 0;
      restoreTabs = 0;
      // Both saves read the values just assigned, so unless a save fails, the stored records hold
      // the defaults afterwards.
      saveOptions();
      savePrefs();
   }
}
