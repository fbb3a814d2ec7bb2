/*
 * Starts Stick with stick.os "Linux" on cards made by the card command. It checks SLEngine's scan,
 * copy, boot, format, partition and eject through the files each partition's folder holds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// SLEngine's jobs through Stick on the Linux stand-ins.
public class LinuxTest extends HostTest {

	/**
	 * Clears and inserts the cards, then opens the window with a fresh source folder.
	 */
	Stick open(String... cards) throws Exception {
		Cards.insert(cards);
		return s = Cards.withSource("Linux", Cards.source());
	}

	@Test(timeout = 60000)
	public void scanListsEachCardWithItsOwnDevice() throws Exception {
		Cards.insert("mmcblk0 1024 SMALL", "sdb 7639 BIG");
		// Repartitions mmcblk0 by hand into a 300 MB first partition and a second partition,
		// formats them as FAT16 ONE and FAT32 TWO, and mounts both, so the scan finds a
		// two-partition card.
		Cards.sh("printf '\\nd\\nn\\np\\n1\\n\\n+300M\\nt\\n6\\nn\\np\\n2\\n\\n\\nt\\n2\\nc\\nw\\n' | fdisk /dev/mmcblk0"
				+ " && mkdosfs -F 16 -n ONE /dev/mmcblk0p1 && mkdosfs -F 32 -n TWO /dev/mmcblk0p2"
				+ " && mount /dev/mmcblk0p1 /media/ONE && mount /dev/mmcblk0p2 /media/TWO");
		s = Cards.withSource("Linux", Cards.source());
		assertEquals(2, s.cards.length);
		CardInfo mm = s.cards[0], sd = s.cards[1];
		assertEquals("/dev/mmcblk0", s.engine.getDString(mm.id));
		assertEquals("/dev/sdb", s.engine.getDString(sd.id));
		assertTrue(mm.p2);
		assertEquals("ONE", mm.pl1);
		assertEquals("TWO", mm.pl2);
		assertEquals(CardInfo.ISFAT16, mm.fmt1);
		assertEquals(CardInfo.ISFAT32, mm.fmt2);
		assertEquals("1.1 GB", mm.ss);
		assertFalse(sd.p2);
		assertEquals("BIG", sd.pl1);
		assertEquals("8.0 GB", sd.ss);
		assertFalse(sd.bt);
		Cards.press(s.tasks[2]);
		// Only row 0, the selected card, gets the boot marker.
		assertTrue(Cards.marked("mmcblk0", 1, 64));
		assertFalse(Cards.marked("sdb", 1, 64));
		Cards.insert();
		// The rescan finds nothing, so cards is null and NOCARDS replaces the scan message.
		Cards.press(s.tasks[0]);
		assertNull(s.cards);
		assertEquals(Stick.NOCARDS, s.status.getText());
	}

	@Test(timeout = 60000)
	public void copyFiles() throws Exception {
		open("sdb 1024 COPY");
		Cards.press(s.tasks[1]);
		assertEquals("Copy files done on /dev/sdb", s.status.getText());
		assertTrue(Cards.has("sdb", 1, "boot.bin"));
		assertTrue(Cards.has("sdb", 1, "DATA/sub/photo.jpg"));
		// A missing source makes the copy fail; the status starts with the step and device.
		s.source.setText("/no/such/folder");
		Cards.press(s.tasks[1]);
		assertTrue(s.status.getText().startsWith("Copy files failed on /dev/sdb"));
	}

	@Test(timeout = 60000)
	public void makeBootable() throws Exception {
		open("mmcblk0 1024 BOOTME FAT16");
		Cards.press(s.tasks[2]);
		assertTrue(Cards.marked("mmcblk0", 1, 64));
		assertTrue(s.cards[0].bt);
		assertTrue(Cards.has("mmcblk0", 1, "DATA/sub/photo.jpg"));
		Cards.unwritableBoot("mmcblk0");
		Cards.press(s.tasks[2]);
		assertTrue(s.status.getText().startsWith("Make bootable failed on /dev/mmcblk0"));
	}

	@Test(timeout = 90000)
	public void formatAsFat16AndFat32OrCancel() throws Exception {
		open("sdb 1024 OLD");
		formatTwiceThenCancel("sdb");
		// The last successful format was FAT32 with FAT32 boot code, so the type is b and the
		// marker sits at 480.
		assertEquals("b", Cards.get("sdb", 1, "type"));
		assertTrue(Cards.marked("sdb", 1, 480));
	}

	@Test(timeout = 60000)
	public void partitionInTwoThenAgainThenWhole() throws Exception {
		open("mmcblk0 1024 WHOLE");
		// The split asks one question here.
		splitInTwo("mmcblk0", true);
		assertEquals("4", Cards.get("mmcblk0", 1, "type"));
		assertEquals("b", Cards.get("mmcblk0", 2, "type"));
		assertEquals("PHOTOS", Cards.get("mmcblk0", 2, "label"));
		// Splitting a split card again moves the boundary to 500 MB and refills partition 2.
		s.partsize.setText("500");
		Cards.answer(true);
		Cards.press(s.tasks[4]);
		assertEquals("500", Cards.get("mmcblk0", 1, "size"));
		assertEquals("FAT32", Cards.get("mmcblk0", 2, "fs"));
		assertTrue(Cards.has("mmcblk0", 2, "DATA/sub/photo.jpg"));
		Cards.answer(true);
		Cards.press(s.tasks[3]);
		// Formatting a split card leaves one partition over the whole card.
		assertFalse(Cards.part("mmcblk0", 2).toFile().exists());
		assertEquals("1023", Cards.get("mmcblk0", 1, "size"));
		assertTrue(Cards.has("mmcblk0", 1, "DATA/sub/photo.jpg"));
		assertEquals("Format done on /dev/mmcblk0", s.status.getText());
	}

	@Test(timeout = 60000)
	public void eject() throws Exception {
		open("sdb 1024 OUT");
		Cards.press(s.eject);
		// Eject removes the mount marker. The rescan then finds no card, so cards is null.
		assertFalse(Cards.part("sdb", 1).resolve("mounted").toFile().exists());
		assertNull(s.cards);
	}
}
