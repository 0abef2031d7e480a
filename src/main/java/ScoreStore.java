import javax.microedition.rms.RecordStore;

/**
 * Keeps the saved text (scores, profile and unlock level) in the phone's record store: one
 * store, one record.
 */
public class ScoreStore {
	static final String STORE_NAME = "ChicagoWars";

	// Returns the stored text, or null while nothing has been stored
	public static String load() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() == 0) {
				return null;
			}
			// Record ids in a new store start at 1, so record 1 is the one the first addRecord
			// made.
			return new String(store.getRecord(1), "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			// Runs on every path, the early null return included, so each open is matched by one
			// close.
			close(store);
		}
	}

	// Replaces the stored text with data; the first save adds the record
	public static void save(String data) {
		RecordStore store = null;
		try {
			// A null data throws here. The exception is only printed and the stored text stays as
			// it was.
			byte[] bytes = data.getBytes("UTF-8");
			store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			close(store);
		}
	}

	/**
	 * A failed close is ignored, so it never hides the result of the load or save.
	 */
	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}
}
