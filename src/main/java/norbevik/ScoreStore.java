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

	private static final byte[] encodeEntry(ScoreEntry entry) {
		// A single zero byte is returned if encoding fails, so callers always get a non-empty
		// array to store.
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
			if (store != null)
				;
			else
				store = RecordStore.openRecordStore("Settings_OpE", true);
			if (store.getNumRecords() != 0)
				return;
			ScoreEntry entry = new ScoreEntry();
			byte scoreEntry[];
			int i = (scoreEntry = encodeEntry(entry)).length;
			for (int j = 0; j != 8; j++)
				store.addRecord(scoreEntry, 0, i);

			byte scoreRecord[] = null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// Writes eight name/zero pairs in the layout loadScores reads back.
			for (int l = 0; l != 8; l++) {
				dos.writeUTF(entry.name);
				dos.writeInt(0);
			}

			dos.close();
			scoreRecord = bos.toByteArray();
			int k = scoreRecord.length;
			store.addRecord(scoreRecord, 0, k);
			byte byte0[];
			int i1 = (byte0 = new byte[1]).length;
			byte0[0] = 1;
			store.addRecord(byte0, 0, i1);
			store.addRecord(byte0, 0, i1);
			// Reusing the buffer works because addRecord copies the bytes when it is called, so
			// records 10 and 11 keep 1.
			byte0[0] = 0;
			store.addRecord(byte0, 0, i1);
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

	public static final Vector loadScores() {
		initStore();
		Vector vector = new Vector();
		try {
			// RMS record IDs start at 1 and the eight default entries take IDs 1-8, so the score
			// table added next is always record 9 of a fresh store.
			byte record[] = store.getRecord(9);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
			// Returns a flat list of 16 elements, alternating name String and Integer score; any
			// read error leaves the list shorter than that.
			for (int j = 0; j != 8; j++) {
				String s = dis.readUTF();
				int k = dis.readInt();
				Integer integer = new Integer(k);
				vector.addElement(s);
				vector.addElement(integer);
			}

			dis.close();
		} catch (Exception exception) {
		}
		// Every public call opens and closes the store itself, so no handle stays open between
		// calls.
		closeStore();
		return vector;
	}

	public static final void saveScores(Vector vector) {
		initStore();
		byte data[];
		data = (new byte[] { 0 });
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			for (int j = 0; j != 8; j++) {
				// Expects that same flat layout: at least 16 elements alternating String and
				// Integer, or a cast or index exception is thrown here.
				String s = (String) vector.elementAt(j * 2);
				int k = ((Integer) vector.elementAt(j * 2 + 1)).intValue();
				dos.writeUTF(s);
				dos.writeInt(k);
			}

			dos.close();
			data = bos.toByteArray();
		} catch (IOException ioexception) {
		}
		int i = data.length;
		try {
			store.setRecord(9, data, 0, i);
		} catch (Exception exception) {
		}
		closeStore();
	}

	public static final void saveFlag(byte b) {
		initStore();
		byte data[];
		data = (new byte[] { 0 });
		int i = data.length;
		data[0] = b;
		try {
			store.setRecord(12, data, 0, i);
		} catch (Exception exception) {
		}
		closeStore();
	}

	public static final byte loadFlag() {
		initStore();
		// Stays 0 when record 12 is missing or unreadable.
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
