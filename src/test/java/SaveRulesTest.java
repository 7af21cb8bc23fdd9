/*
 * Checks how loading treats odd saved records, which are written before the menu appears: record 0
 * gets 89 zero bytes with byte 84 set to 5, and record 1 gets only 3 bytes. The tests run in name
 * order because the last two overwrite or delete record 1 and reset the settings, so they must
 * follow the load checks.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** How the saves load: defaults, the volume clamp, short and missing records. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRulesTest {
	@BeforeClass
	public static void startWithOddRecords() throws Exception {
		Game.launch(new String[0]);
		byte[] settings = new byte[89];
		// Byte 84 is the byte test a reads back through MENU_BYTE_VOLUME; 5 is above the clamp of
		// 3.
		settings[84] = 5;
		GameUtil.saveRecord(0, settings);
		// A 3-byte progress record is too short, so loading writes a 30-byte default record in its
		// place.
		GameUtil.saveRecord(1, new byte[3]);
		Game.waitForMenu();
	}

	@Test
	public void a_storedVolumeAboveThreeLoadsAsThreeAndIsSavedBack() throws Exception {
		assertEquals(3, GameMidlet.getMenuByte(GameMidlet.MENU_BYTE_VOLUME));
		assertEquals(3, GameUtil.readRecord(0)[84]);
	}

	@Test
	public void b_shortProgressRecordIsReplacedByTheDefaults() throws Exception {
		assertEquals(60, GameMidlet.shortData[1][0]);
		assertEquals(60, GameMidlet.shortData[1][2]);
		assertEquals(30, GameUtil.readRecord(1).length);
	}

	@Test
	public void c_shortOrMissingRecordDoesNotLoad() throws Exception {
		// 29 bytes is one short of 30, so loadData returns false. Once store s1 is deleted,
		// readRecord gives null and loadData still returns false.
		GameUtil.saveRecord(1, new byte[29]);
		assertFalse(GameMidlet.loadData(1));
		RecordStore.deleteRecordStore("s1");
		assertNull(GameUtil.readRecord(1));
		assertFalse(GameMidlet.loadData(1));
	}

	@Test
	public void d_settingsDefaultsFollowTheZeroing() throws Exception {
		// Byte 4 of set 0 is set to 9 first, so reading 0 afterwards shows that clearData(0),
		// called through reflection, zeroed it.
		GameMidlet.setByteValue(0, 4, 9);
		Game.call(GameMidlet.instance, "clearData", new Class[] { int.class }, new Object[] { Integer.valueOf(0) });
		assertEquals(2, GameMidlet.getMenuByte(0));
		assertEquals(1, GameMidlet.getMenuByte(1));
		assertEquals(1, GameMidlet.getByteValue(0, 3));
		assertEquals(0, GameMidlet.getByteValue(0, 4));
	}
}
