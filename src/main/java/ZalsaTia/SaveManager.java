/*
 * save writes slotsUsed, then the three save slots (name and level), then five high score entries
 * (name and score) as one byte array. load reads the fields back in exactly that order, so any
 * change to one must be matched in the other. Both open the same store and use a single record.
 * Any exception is printed and swallowed. If a read fails partway, the fields read before the
 * failure keep their new values.
 */
package ZalsaTia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the save slots and the high score table in one record of one record store.
 */
public class SaveManager {
    private static final String STORE_NAME = "ZalsaTia";

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GameScreen.slotsUsed);
            for (int i = 0; i < 3; i++) {
                out.writeUTF(GameScreen.slotNames[i]);
                out.writeInt(GameScreen.slotLevels[i]);
            }
            for (int i = 0; i < 5; i++) {
                out.writeUTF(GameScreen.highNames[i]);
                out.writeInt(GameScreen.highScores[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first save adds the record; later saves overwrite record ID 1, which is the ID
            // the record store gives its first record.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // With nothing saved, sets GameScreen.saveMissing so the caller restores the default table.
    public static void load() {
        try {
            // Passing true creates the store when absent, so on a first run load takes the
            // saveMissing path instead of failing.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                GameScreen.saveMissing = true;
            } else {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                GameScreen.slotsUsed = in.readInt();
                for (int i = 0; i < 3; i++) {
                    GameScreen.slotNames[i] = in.readUTF();
                    GameScreen.slotLevels[i] = in.readInt();
                }
                for (int i = 0; i < 5; i++) {
                    GameScreen.highNames[i] = in.readUTF();
                    GameScreen.highScores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
