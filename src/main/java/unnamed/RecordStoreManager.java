/*
 * Static wrapper over one MIDP record store named "data11", which openStore opens or creates and
 * which must be opened before any other call. The other calls pass the store's exceptions on to
 * the caller, except closeStore, which ignores them. setRecord and readRecord take zero-based
 * indexes.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Class representing a wrapper for the J2ME RecordStore system
public final class RecordStoreManager {

    private static RecordStore recordStore = null;

    public static final void openStore() throws Exception {
        try {
            recordStore = RecordStore.openRecordStore("data11", true);
        } catch (RecordStoreException e) {
            throw e;
        }
    }

    public static final void closeStore() {
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {}
    }

    public static final int getRecordCount() throws Exception {
        try {
            return recordStore.getNumRecords();
        } catch (Exception e) {
            throw e;
        }
    }

    public static final void addRecord(byte[] data) throws Exception {
        try {
            recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            throw e;
        }
    }

    public static final void setRecord(int index, byte[] data) throws Exception {
        try {
            // Record ids in a RecordStore start at 1, so index 0 maps to record 1.
            recordStore.setRecord(index + 1, data, 0, data.length);
        } catch (Exception e) {
            throw e;
        }
    }

    public static final byte[] readRecord(int index) throws Exception {
        try {
            return recordStore.getRecord(index + 1);
        } catch (Exception e) {
            throw e;
        }
    }
}
