/*
 * Starts Stick with stick.os "Windows 10" and the "elevated" argument on drive-letter card
 * folders. WEngine's jobs run through the window, and its confirmations are answered by
 * Cards.answer. The checks cover both the partition files and the status text each job leaves.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import org.junit.Test;

// WEngine's jobs through Stick on the Windows stand-ins (native engine, cmd, NTSystem).
public class WindowsTest extends HostTest {

	Stick open(String... cards) throws Exception {
		Cards.insert(cards);
		// Without "elevated", the engine stops at setUI; startNeedsElevation shows this.
		return s = Cards.withSource("Windows 10", Cards.source(), "elevated");
	}

	// A second partition, FAT32 and labelled, beside the card's first.
	static void addPart2(String dev, String label) throws Exception {
		// Builds a second partition folder with the files the helpers read: a size of 500, a type,
		// FAT32, the label and a 512-byte zero boot area.
		Cards.sh("d=$STICK_CARDS/" + dev + "/2 && mkdir -p $d/files && echo 500 >$d/size && echo b >$d/type"
				+ " && echo FAT32 >$d/fs && echo " + label + " >$d/label && head -c 512 /dev/zero >$d/boot");
	}

	@Test(timeout = 60000)
	public void startNeedsElevation() throws Exception {
		Cards.insert("E 1024 WIN");
		s = Cards.open("Windows 10");
		// setUI failed through setFailMessage, so the jobs are disabled and no scan ran.
		assertFalse(s.tasks[1].isEnabled());
		assertNull(s.cards);
		Cards.press(s.tasks[0]);
		// Scan still runs, but failed keeps the engine's message on the status line.
		assertEquals(WEngine.RUNASX, s.status.getText());
		s.dispose();
		s = Cards.open("Windows 10", "elevated");
		String log = s.logdlg.getLogText();
		assertTrue(log.contains("Is an admin"));
		assertTrue(log.contains("Running on a 64-bit machine"));
		// Once elevated, some thread is running WEngine.waitThread.
		assertTrue(Thread.getAllStackTraces().values().stream()
				.anyMatch(trace -> java.util.Arrays.toString(trace).contains("WEngine.waitThread")));
		assertEquals(1, s.cards.length);
	}

	@Test(timeout = 60000)
	public void scanListsDrivesAndSkipsOthers() throws Exception {
		// F is too big and G is a probable hard disk. H is marked ejected after insertion and is
		// still listed, but with no size.
		open("E 7639 WIN FAT32", "F 65536 HUGE", "G 3000 ODD", "H 1024 GONE");
		Cards.sh("touch $STICK_CARDS/H/ejected");
		Cards.press(s.tasks[0]);
		assertEquals(2, s.cards.length);
		assertTrue(s.cardlist.getItem(0).startsWith("Drive E:   8.0 GB   WIN FAT32"));
		assertFalse(s.cards[0].bt);
		assertTrue(s.cardlist.getItem(1).startsWith("Drive H:   ????"));
		String log = s.logdlg.getLogText();
		assertTrue(log.contains("Skipping F - too big - size = 68GB"));
		assertTrue(log.contains("Skipping G - probable hard disk"));
	}

	@Test(timeout = 60000)
	public void copyFilesToOneOrTwoPartitions() throws Exception {
		open("E 1024 ONE", "F 1024 SOLO");
		addPart2("E", "TWO");
		Cards.press(s.tasks[0]);
		// A two-partition card asks two questions before copying.
		Cards.answer(true, true);
		Cards.press(s.tasks[1]);
		assertEquals("Copy files done on Drive E:", s.status.getText());
		assertEquals("ONE", Cards.get("E", 1, "label"));
		assertTrue(Cards.has("E", 1, "read.me"));
		// On two partitions, DATA goes only to the second. The single-partition F below gets both
		// the files and the tree.
		assertFalse(Cards.has("E", 1, "DATA"));
		assertTrue(Cards.has("E", 2, "DATA/sub/photo.jpg"));
		Cards.select(s, 1);
		Cards.press(s.tasks[1]);
		assertTrue(Cards.has("F", 1, "read.me"));
		assertTrue(Cards.has("F", 1, "DATA/sub/photo.jpg"));
	}

	@Test(timeout = 60000)
	public void makeBootableFat16AndFat32() throws Exception {
		open("E 1024 SIXTEEN FAT16", "F 1024 THIRTYTWO FAT32");
		bootFat16ThenFat32("E", "F");
	}

	@Test(timeout = 90000)
	public void formatAsFat16AndFat32OrCancel() throws Exception {
		open("E 1024 OLD", "F 7639 BIG");
		formatTwiceThenCancel("E");
		// FAT16 can't hold 8 GB: the format fails, and the card keeps its name.
		Cards.select(s, 1);
		// Unchecked again, because formatTwiceThenCancel left it checked.
		s.fat32form.setState(false);
		Cards.answer(true);
		Cards.press(s.tasks[3]);
		assertTrue(s.status.getText().startsWith("Format failed on Drive F:"));
		assertEquals("BIG", Cards.get("F", 1, "label"));
	}

	@Test(timeout = 90000)
	public void partitionInTwo() throws Exception {
		open("E 1024 WHOLE", "F 7639 BIG");
		// A full split on this host asks three questions.
		splitInTwo("E", true, true, true);
		assertEquals("Partition done on Drive E:", s.status.getText());
		assertEquals("BOOTP", Cards.get("E", 1, "label"));
		assertEquals("PHOTOS", Cards.get("E", 2, "label"));
		// NO at the switch leaves the new first partition as it is.
		Cards.answer(true, false);
		Cards.press(s.tasks[4]);
		// The job's last message follows " - " in the status.
		assertEquals("Partition failed on Drive E: - Partition Switch cancelled", s.status.getText());
		assertEquals("FAT16", Cards.get("E", 1, "fs"));
		assertTrue(Cards.has("E", 1, "boot.bin"));
		// A first partition too big for FAT16: its format fails and the sequence stops.
		Cards.select(s, 1);
		// 5000 MB is too big for FAT16 on partition 1, so the format fails and nothing is copied.
		s.partsize.setText("5000");
		Cards.answer(true);
		Cards.press(s.tasks[4]);
		assertTrue(s.status.getText().startsWith("Partition failed on Drive F:"));
		assertFalse(Cards.has("F", 1, "boot.bin"));
	}

	@Test(timeout = 60000)
	public void okButtonEndsAWaitTheEngineCannotEnd() throws Exception {
		open("E 1024 WIN");
		WEngine engine = (WEngine) s.engine;
		engine.testdrv = 25;   // drive Z: holds no card, so NDriveTest never sees one
		// waitForOK blocks this test thread, so a second thread presses every button of okdlg once
		// it shows.
		new Thread(() -> {
			while (!engine.okdlg.isShowing()) Cards.pause(100);
			Cards.pause(200);
			for (Component c : engine.okdlg.getComponents()) {
				if (c instanceof Button) Cards.press((Button) c);
			}
		}).start();
		engine.waitForOK(WEngine.COPIED, WEngine.CONTINUE);
		assertFalse(engine.okdlg.isShowing());
		// The wait is over, so the engine's thread stops polling the drive.
		Cards.pause(1000);
		// After a second, no thread is running WEngine.run outside waitThread.
		assertFalse(Thread.getAllStackTraces().values().stream().map(java.util.Arrays::toString)
				.anyMatch(trace -> trace.contains("WEngine.run") && !trace.contains("WEngine.waitThread")));
	}

	@Test(timeout = 60000)
	public void ejectLeavesAnEmptyReader() throws Exception {
		open("E 1024 OUT");
		Cards.press(s.eject);
		// After eject, the rescan still lists drive E, but with no size.
		assertEquals("????", s.cards[0].ss);
	}
}
