/*
 * Sets os.version before each start to choose the macOS release that the engine sees. It checks
 * SOEngine's jobs through Stick on card folders driven by the diskutil command.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// SOEngine's jobs through Stick on the macOS stand-ins.
public class MacTest extends HostTest {

	Stick open(String version, String... cards) throws Exception {
		Cards.insert(cards);
		System.setProperty("os.version", version);
		return s = Cards.withSource("Mac OS X", Cards.source());
	}

	@Test(timeout = 60000)
	public void scanListsCardsAndSkipsOthers() throws Exception {
		// disk3 is larger than the 32768 MB limit, and 3000 MB rounds to 3 GB, which is not a
		// power of two.
		open("10.9", "disk2 7639 MAC", "disk3 65536 HUGE", "disk4 3000 ODD", "disk5 1024 BARE", "disk6 1024 ONE");
		// disk5 loses its partition; disk6's second partition has no name.
		Cards.sh("diskutil unmountDisk disk5 && rm -r $STICK_CARDS/disk5/1"
				+ " && diskutil partitionDisk disk6 2 MBR 'MS-DOS FAT16' ONE 300M 'MS-DOS FAT32' '' R");
		// Scan is pressed again so that the hand changes to disk5 and disk6 are seen.
		Cards.press(s.tasks[0]);
		assertEquals(1, s.cards.length);
		assertTrue(s.cardlist.getItem(0).startsWith("Device disk2   8.0 GB   MAC FAT32"));
		assertFalse(s.cards[0].bt);
		String log = s.logdlg.getLogText();
		assertTrue(log.contains("Skipping 3 - too big - size = 68GB"));
		assertTrue(log.contains("Skipping 4 - probable hard disk"));
		assertTrue(log.contains("Skipping 5 - not a card"));
		assertTrue(log.contains("Skipping 6 - not a card"));
		s.dispose();
		// "10.2" gives osversion 2, which the engine refuses. Its message is not a scan message,
		// so scan leaves it on the status line and cards stays null.
		open("10.2", "disk2 7639 MAC");
		assertNull(s.cards);
		assertEquals("OSX too old - can't continue", s.status.getText());
	}

	@Test(timeout = 60000)
	public void copyFilesToBothVolumes() throws Exception {
		open("10.9", "disk2 1024 MAC");
		// Split by hand, so the rescan sees two volumes.
		Cards.sh("diskutil partitionDisk disk2 2 MBR 'MS-DOS FAT16' ONE 300M 'MS-DOS FAT32' TWO R");
		Cards.press(s.tasks[0]);
		Cards.press(s.tasks[1]);
		assertTrue(Cards.has("disk2", 1, "read.me"));
		assertTrue(Cards.has("disk2", 2, "DATA/sub/photo.jpg"));
		// The copy folder goes only to the second volume; the top-level files go to the first.
		assertFalse(Cards.has("disk2", 1, "DATA"));
		s.source.setText("/no/such/folder");
		Cards.press(s.tasks[1]);
		assertTrue(s.status.getText().startsWith("Copy files failed on Device disk2"));
	}

	@Test(timeout = 60000)
	public void makeBootableFat16AndFat32() throws Exception {
		open("10.9", "disk2 1024 SIXTEEN FAT16", "disk3 1024 THIRTYTWO FAT32");
		bootFat16ThenFat32("disk2", "disk3");
		assertTrue(Cards.has("disk3", 1, "DATA/sub/photo.jpg"));
		Cards.unwritableBoot("disk2");
		Cards.press(s.tasks[2]);
		assertTrue(s.status.getText().startsWith("Make bootable failed on Device disk2"));
	}

	@Test(timeout = 90000)
	public void formatAsFat16AndFat32OrCancel() throws Exception {
		open("10.9", "disk2 1024 OLD");
		formatTwiceThenCancel("disk2");
	}

	@Test(timeout = 90000)
	public void partitionInTwoOnNewAndOldSystems() throws Exception {
		for (String version : new String[] {"10.9", "10.5"}) {
			open(version, "disk2 1024 WHOLE");
			splitInTwo("disk2", true);
			// The log shows which command form ran: partitionDisk's arguments on 10.9, MBRFormat
			// on 10.5.
			assertTrue(s.logdlg.getLogText().contains(version.equals("10.9") ? "'PHOTOS' R'" : "MBRFormat"));
			// Each round opens a new window, and @After disposes only the last one.
			s.dispose();
		}
	}

	@Test(timeout = 60000)
	public void eject() throws Exception {
		open("10.9", "disk2 1024 OUT");
		Cards.press(s.eject);
		// Eject leaves the ejected marker in the disk's folder.
		assertTrue(Cards.CARDS.resolve("disk2/ejected").toFile().exists());
		assertNull(s.cards);
	}
}
