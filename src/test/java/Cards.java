/*
 * sh runs a bash command and fails the test on a nonzero exit. insert rebuilds the card folders
 * under STICK_CARDS through the card command. open starts Stick on the event thread with stick.os
 * set, and press, select and answer then act on the window. The rest read back a partition's files
 * (size, fs, label, type, boot and files/) for the asserts.
 */
import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

// Test helpers: cards put in through stubs/bin/card, the program started as main starts it, and
// its buttons and dialogs pressed as a person would.
class Cards {
	/**
	 * Read when the class loads, so STICK_CARDS must be set in the environment.
	 */
	static final Path CARDS = Paths.get(System.getenv("STICK_CARDS"));

	static String sh(String cmd) throws Exception {
		// stderr is merged into stdout, so a failing command's assertion shows both.
		Process p = new ProcessBuilder("bash", "-c", cmd).redirectErrorStream(true).start();
		// Output is read fully before waitFor, so a full pipe cannot stall the command.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new AssertionError(cmd + ": " + out);
		return out;
	}

	// Takes every card out, with its mount points, then puts these in: each "dev MB [label] [FAT16|FAT32]".
	static void insert(String... cards) throws Exception {
		// Each mounted file holds the path of a mount point. That path is removed before the card
		// folders themselves.
		sh("mkdir -p $STICK_CARDS; for m in $STICK_CARDS/*/*/mounted; do [ -f \"$m\" ] && rm -f \"$(cat \"$m\")\"; done; rm -rf $STICK_CARDS/*");
		for (String c : cards) sh("card " + c);
	}

	static Stick open(String os, String... args) {
		System.setProperty("stick.os", os);
		// A one-element array lets the lambda hand back the window. invokeAndWait means the
		// window, and its first scan, are finished when open returns.
		Stick[] s = new Stick[1];
		onEventThread(() -> s[0] = new Stick(args));
		return s[0];
	}

	// As in the program, the window is built and its events handled on AWT's event thread.
	static void onEventThread(Runnable r) {
		try {
			EventQueue.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e.getCause());
		}
	}

	static Stick withSource(String os, String source, String... args) {
		Stick s = open(os, args);
		s.source.setText(source);
		return s;
	}

	static void press(Button b) {
		// Dispatched on the event thread and run there at once, so press returns only after
		// actionPerformed, and so the whole job, has ended.
		onEventThread(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
	}

	static void select(Stick s, int card) {
		onEventThread(() -> s.cardlist.select(card));
	}

	// Answers the confirmations as they come up, YES for true and NO for false.
	static void answer(boolean... yes) {
		// Answers run on their own thread, because press blocks the caller until the job ends. The
		// thread polls every 100 ms for a showing YesNoDlg, waits 200 ms more, presses yb or nb,
		// and waits for the dialog to close before looking for the next. This keeps the answers in
		// order.
		Thread t = new Thread(() -> {
			for (boolean y : yes) {
				YesNoDlg d = null;
				while (d == null) {
					pause(100);
					for (Window w : Window.getWindows()) {
						if (w instanceof YesNoDlg && w.isShowing()) d = (YesNoDlg) w;
					}
				}
				pause(200);
				press(y ? d.yb : d.nb);
				while (d.isShowing()) pause(50);
			}
		});
		// A daemon thread, so a confirmation that never appears does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// A source folder: two top-level files and the copy folder DATA with a tree.
	static String source() throws Exception {
		Path d = Files.createTempDirectory("src");
		Files.writeString(d.resolve("boot.bin"), "boot");
		Files.writeString(d.resolve("read.me"), "hello");
		Files.createDirectories(d.resolve("DATA/sub"));
		Files.writeString(d.resolve("DATA/sub/photo.jpg"), "jpg");
		return d.toString();
	}

	// The card's boot area can no longer be written, as on a failing card.
	static void unwritableBoot(String dev) throws Exception {
		// Replacing the boot file with a directory makes every later write to it fail.
		sh("b=$STICK_CARDS/" + dev + "/1/boot && rm $b && mkdir $b");
	}

	static Path part(String dev, int p) {
		return CARDS.resolve(dev + "/" + p);
	}

	static String get(String dev, int p, String what) throws Exception {
		return Files.readString(part(dev, p).resolve(what)).trim();
	}

	static boolean has(String dev, int p, String file) {
		return Files.exists(part(dev, p).resolve("files/" + file));
	}

	// The boot marker at offset 64 (FAT16) or 480 (FAT32) of the partition's boot area.
	static boolean marked(String dev, int p, int at) throws Exception {
		byte[] b = Files.readAllBytes(part(dev, p).resolve("boot"));
		// Reads 8 bytes at the offset using the default charset.
		return "BOOTDISK".equals(new String(b, at, 8));
	}
}
