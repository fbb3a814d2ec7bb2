/*
 * Shared by the per-host tests. Each subclass keeps its window in s, and the helpers run the same
 * job sequences on any host. They check both the card's files, through Cards, and the cards array,
 * which each job refreshes with its closing rescan.
 */
import static org.junit.Assert.*;

import org.junit.After;

// The window of a test of one host's jobs; it is closed and its cards taken out after each test.
abstract class HostTest {
	Stick s;

	@After
	public void close() throws Exception {
		// s is null when a test failed before opening a window.
		if (s != null) s.dispose();
		// Inserting nothing empties the card folder for the next test.
		Cards.insert();
	}

	// Makes the first card bootable with FAT16 boot code, then the second with FAT32 boot code.
	void bootFat16ThenFat32(String dev16, String dev32) throws Exception {
		// The first press uses row 0, which scan selected, with the FAT32 boot code box still
		// unchecked.
		Cards.press(s.tasks[2]);
		Cards.select(s, 1);
		// Set directly on the checkbox; runTask reads it at the next press.
		s.fat32boot.setState(true);
		Cards.press(s.tasks[2]);
		assertTrue(Cards.marked(dev16, 1, 64));
		assertTrue(Cards.marked(dev32, 1, 480));
		assertTrue(s.cards[0].bt && s.cards[1].bt);
	}

	// Formats the picked card FAT16, then FAT32 with FAT32 boot code, each bootable and filled with
	// the new label; then NO at a third format leaves the card as it was.
	void formatTwiceThenCancel(String dev) throws Exception {
		s.label1.setText("NEW16");
		// The answer thread is started before the press, because press blocks until the job ends.
		Cards.answer(true);
		Cards.press(s.tasks[3]);
		assertEquals("FAT16", Cards.get(dev, 1, "fs"));
		assertEquals("NEW16", Cards.get(dev, 1, "label"));
		assertTrue(s.cards[0].bt);
		s.label1.setText("NEW32");
		s.fat32form.setState(true);
		s.fat32boot.setState(true);
		Cards.answer(true);
		Cards.press(s.tasks[3]);
		assertEquals("FAT32", Cards.get(dev, 1, "fs"));
		assertEquals("NEW32", Cards.get(dev, 1, "label"));
		assertTrue(s.cards[0].bt);
		// The tree is present after the format, so the format step also copies the source.
		assertTrue(Cards.has(dev, 1, "DATA/sub/photo.jpg"));
		s.label1.setText("NOPE");
		Cards.answer(false);
		Cards.press(s.tasks[3]);
		assertEquals("NEW32", Cards.get(dev, 1, "label"));
		assertTrue(Cards.has(dev, 1, "read.me"));
		// The job's own last message ends the status line, after runTask's " - ".
		assertTrue(s.status.getText().endsWith("Formatting cancelled"));
	}

	// Splits the picked card in two with the given answers: BOOTP, 300 MB of FAT16 with boot code
	// and the top-level files, and PHOTOS, FAT32 with the copy folder.
	void splitInTwo(String dev, boolean... answers) throws Exception {
		s.label1.setText("BOOTP");
		s.label2.setText("PHOTOS");
		// Read into psize by runTask, replacing the default 256.
		s.partsize.setText("300");
		Cards.answer(answers);
		Cards.press(s.tasks[4]);
		assertEquals("300", Cards.get(dev, 1, "size"));
		assertEquals("FAT16", Cards.get(dev, 1, "fs"));
		assertEquals("FAT32", Cards.get(dev, 2, "fs"));
		assertTrue(Cards.has(dev, 1, "boot.bin"));
		assertTrue(Cards.has(dev, 2, "DATA/sub/photo.jpg"));
		assertTrue(s.cards[0].bt);
		assertEquals("BOOTP", s.cards[0].pl1);
		assertEquals("PHOTOS", s.cards[0].pl2);
	}
}
