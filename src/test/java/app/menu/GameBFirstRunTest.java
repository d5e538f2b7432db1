/*
 * Deletes every record store before game B loads, so that it shows its two-entry first-run
 * language screen. The test moves down, picks with fire, waits for the sound question, and expects
 * language index 1, the "Ja" label and that index stored in store b_0.
 */
package app.menu;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.Emu;

/** Game B's first run, on an empty record store: the language pick before the sound question. */
public class GameBFirstRunTest {

	@Test
	public void firstRunOnEmptyRecordStorePicksLanguage() throws Exception {
		Emu.start();
		Emu.toLauncherMenu();
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; i < stores.length; i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		GameBStartTest.chooseGameB();
		GameBStartTest.waitFlags(4096);
		assertTrue(ScreenMetrics.noRecords);
		assertEquals(2, GameBStartTest.canvas().current.items.size());
		Emu.key(-2);
		Emu.key(-5);
		GameBStartTest.waitFlags(8192);
		assertEquals(1, ScreenMetrics.languageIndex);
		assertEquals("Ja", GameBStartTest.label(GameBStartTest.canvas().current.okItem));
		RecordStore rs = RecordStore.openRecordStore("b_0", false);
		// The second byte of record 1 holds the saved language index.
		assertEquals(1, rs.getRecord(1)[1]);
		rs.closeRecordStore();
	}
}
