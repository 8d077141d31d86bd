import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The five best local scores, best first, and the player's score key, kept in one record so they
 * survive a restart.
 */
final class ScoreStore {

   TaxiRace midlet;
   int[] scores;
   String scoreKey;

    ScoreStore(final TaxiRace midlet) {
        this.midlet = midlet;
        this.scores = new int[5];
        this.scoreKey = "";
        try {
            final RecordStore store = RecordStore.openRecordStore("TaxiRace", true);
            if (store.getNumRecords() > 0) {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 5; ++i) {
                    this.scores[i] = in.readInt();
                }
                this.scoreKey = in.readUTF();
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Puts settings.score into the five when it beats the lowest, then writes the five and the key.
     */
    void save() {
        int score = this.midlet.settings.score;
        // A higher score takes the place and carries the one it displaced down the list.
        for (int i = 0; i < 5; ++i) {
            if (score > this.scores[i]) {
                final int displaced = this.scores[i];
                this.scores[i] = score;
                score = displaced;
            }
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 5; ++i) {
                out.writeInt(this.scores[i]);
            }
            out.writeUTF(this.scoreKey);
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore("TaxiRace", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
