/*
 * Keeps a high-score table of eight name and score pairs and a one-byte setting in a MIDP record
 * store. Each public method calls initStore, reads or writes one fixed record by id and then calls
 * closeStore, so the static handle is open only during a call. Record 9 holds the table as eight
 * UTF name and int score pairs, and record 12 holds the byte. Exceptions are caught and ignored,
 * so callers get defaults.
 */
package norbevik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class ScoreStore {

	private static RecordStore store = null;

	/**
	 * Serialises a name as modified UTF followed by a four-byte score, and returns the one-byte
	 * array {0} if writing fails.
	 */
	private static final byte[] encodeEntry(ScoreEntry entry) {
		byte[] data = { 0 };
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(entry.name);
			dos.writeInt(entry.score);
			dos.close();
			data = bos.toByteArray();
		} catch (IOException e) {
		}
		return data;
	}

	/*
	 * Opens the record store and, when it is empty, fills it with defaults:
	 * records 1-8 hold single entries, record 9 the score table,
	 * records 10 and 11 a value of 1 and record 12 a value of 0.
	 */
	private static final void initStore() {
		try {
			if (store == null)
				store = RecordStore.openRecordStore("Settings_OpE", true);
			if (store.getNumRecords() != 0)
				return;
			ScoreEntry entry = new ScoreEntry();
			byte scoreEntry[] = encodeEntry(entry);
			for (int j = 0; j != 8; j++)
				store.addRecord(scoreEntry, 0, scoreEntry.length);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// Each of the eight table slots takes the default entry's name but always a score of
			// 0, whatever entry.score holds.
			for (int l = 0; l != 8; l++) {
				dos.writeUTF(entry.name);
				dos.writeInt(0);
			}

			dos.close();
			byte scoreRecord[] = bos.toByteArray();
			store.addRecord(scoreRecord, 0, scoreRecord.length);
			byte flag[] = { 1 };
			store.addRecord(flag, 0, flag.length);
			store.addRecord(flag, 0, flag.length);
			flag[0] = 0;
			store.addRecord(flag, 0, flag.length);
		} catch (Exception e) {
			// A store left part-filled, say when storage runs out, is removed so that the next
			// call fills it anew.
			if (store != null) {
				closeStore();
				try {
					RecordStore.deleteRecordStore("Settings_OpE");
				} catch (Exception e2) {
				}
			}
		}
	}

	private static final void closeStore() {
		try {
			if (store != null) {
				store.closeRecordStore();
				store = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns a flat Vector that alternates String name and Integer score, which is 16 elements
	 * when record 9 parses fully; a failed read keeps the pairs already added, so a failure on the
	 * third name leaves 4 elements.
	 */
	public static final Vector loadScores() {
		initStore();
		Vector vector = new Vector();
		try {
			byte record[] = store.getRecord(9);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
			for (int j = 0; j != 8; j++) {
				String name = dis.readUTF();
				int score = dis.readInt();
				vector.addElement(name);
				vector.addElement(new Integer(score));
			}

			dis.close();
		} catch (Exception exception) {
		}
		closeStore();
		return vector;
	}

	/**
	 * Expects the layout loadScores returns, with the name at index j*2 and the Integer at j*2+1
	 * for j from 0 to 7, so it needs at least 16 elements.
	 */
	public static final void saveScores(Vector vector) {
		initStore();
		byte data[] = { 0 };
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			for (int j = 0; j != 8; j++) {
				String name = (String) vector.elementAt(j * 2);
				int score = ((Integer) vector.elementAt(j * 2 + 1)).intValue();
				dos.writeUTF(name);
				dos.writeInt(score);
			}

			dos.close();
			data = bos.toByteArray();
		} catch (IOException ioexception) {
		}
		try {
			store.setRecord(9, data, 0, data.length);
		} catch (Exception exception) {
		}
		closeStore();
	}

	public static final void saveFlag(byte b) {
		initStore();
		byte data[] = { b };
		try {
			store.setRecord(12, data, 0, data.length);
		} catch (Exception exception) {
		}
		closeStore();
	}

	/**
	 * Gives 0 when record 12 cannot be read, the same value initStore writes there by default.
	 */
	public static final byte loadFlag() {
		initStore();
		byte b = 0;
		try {
			byte record[] = store.getRecord(12);
			b = record[0];
		} catch (Exception exception) {
		}
		closeStore();
		return b;
	}
}
