/*
 * The main window: it lists the memory cards that a host-specific engine finds and runs that
 * engine's jobs on the selected card. The constructor builds a grid form and picks WEngine,
 * SOEngine or SLEngine from the host name. It hands itself to the engine through setUI and scans
 * only if setUI returns true. Every button comes back to actionPerformed. Each job copies the form
 * into the card and into this window's public fields, runs doTasks and doCleanup, then rescans.
 * The job's result is posted last, so it stays on the status line. After setFailMessage, the
 * status line no longer changes and only Scan and Log remain usable.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

//
//   STICK main window - lists the cards and runs the engine's tasks on them
//

public class Stick extends Frame implements ActionListener, ItemListener {

	static final String TITLE = "STICK" ,
	NOCARDS  = "No suitable cards found" ,
	SCANNING = "Scanning" ,               //  start of every engine's scan message
	ELEVATED = "elevated" ;               //  argument given by STICKX.CMD

	/**
	 * Button texts, indexed by the step doTasks takes: 1 copies, 2 boots then copies, 3 formats,
	 * 4 partitions.
	 */
	static final String[] TASKS = {"Scan", "Copy files", "Make bootable", "Format", "Partition"} ;

	public static final long serialVersionUID = 2L ;

	public boolean ynok = false ;         //  YesNoDlg's answer
	public int psize = 256 ;              //  MB of partition 1 when a card is split in two
	public String cpydir = "DATA" ;       //  folder in the source folder copied as a tree
	public String testssize = "32GB" ;    //  largest card accepted, as text
	public int testisize = 32768 ;        //  and in MB
	/**
	 * On Windows this holds the digits of the OS name (10 for "Windows 10"). On a Mac it holds the
	 * second part of os.version (9 for "10.9"). On any other host it stays 0.
	 */
	public int osversion = 0 ;
	/**
	 * Set true in the constructor when any argument equals ELEVATED, ignoring case.
	 */
	public boolean elevated = false ;
	boolean failed = false ;              //  set by setFailMessage

	/**
	 * Chosen once in the constructor; every scan and job goes through it.
	 */
	SAEngine engine ;
	/**
	 * Row i of cardlist shows cards[i]. This is null whenever the last scan found nothing, which
	 * selected() and itemStateChanged check first.
	 */
	CardInfo[] cards ;
	StickLog logdlg ;
	Label status ;
	List cardlist ;
	TextField label1, label2, source, copydir, partsize ;
	Checkbox fat32form, fat32boot ;
	/**
	 * Indexed like TASKS, so tasks[0] is the Scan button and tasks[1] to tasks[4] are the jobs.
	 */
	Button[] tasks = new Button[TASKS.length] ;
	Button eject, logb ;

	public static void main(String[] args) {
		// Built on the event thread, so the first scan's list updates never race its painting.
		EventQueue.invokeLater(() -> new Stick(args)) ;
	}

	public Stick(String[] args) {
		super(TITLE) ;
		setFont(new Font("SansSerif", Font.PLAIN, 12)) ;
		setBackground(Color.lightGray) ;
		// Made first, because every later message, debug lines included, is written to this log.
		logdlg = new StickLog(this) ;
		for (String a : args) {
			if (ELEVATED.equalsIgnoreCase(a)) elevated = true ;
		}

		GridBagLayout gridbag = new GridBagLayout() ;
		setLayout(gridbag) ;
		GridBagConstraints c = new GridBagConstraints() ;
		c.insets = new Insets(4, 4, 4, 4) ;
		c.fill = GridBagConstraints.HORIZONTAL ;

		cardlist = new List(6) ;
		cardlist.addItemListener(this) ;
		place(gridbag, c, cardlist, 0, 0, 7) ;

		label1 = field(gridbag, c, "Label 1", 1, 0, "") ;
		label2 = field(gridbag, c, "Label 2", 1, 3, "") ;
		source = field(gridbag, c, "Source folder", 2, 0, System.getProperty("user.dir")) ;
		copydir = field(gridbag, c, "Copy folder", 2, 3, cpydir) ;
		partsize = field(gridbag, c, "Partition 1 MB", 3, 0, "" + psize) ;
		fat32form = new Checkbox("FAT32 format") ;
		place(gridbag, c, fat32form, 3, 3, 2) ;
		fat32boot = new Checkbox("FAT32 boot code") ;
		place(gridbag, c, fat32boot, 3, 5, 2) ;

		// All buttons sit in grid row 4, with the column equal to the index: the five TASKS
		// buttons in columns 0 to 4, Eject in 5 and Log in 6.
		for (int i = 0 ; i < TASKS.length ; i++) {
			tasks[i] = button(gridbag, c, TASKS[i], i) ;
		}
		eject = button(gridbag, c, "Eject", 5) ;
		logb = button(gridbag, c, "Log", 6) ;

		status = new Label("") ;
		place(gridbag, c, status, 5, 0, 7) ;

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0) ;
			}
		}) ;
		setSize(700, 360) ;
		setLocation(100, 100) ;
		setVisible(true) ;

		// The stick.os property, when set, overrides os.name, which is how the tests pick an
		// engine. Any name that starts with neither "Windows" nor "Mac" gets SLEngine.
		String os = System.getProperty("stick.os", System.getProperty("os.name")) ;
		if (os.startsWith("Windows")) {
			// Only the digits are kept, so "Windows 10" gives 10. A name without digits gives "",
			// which getInt turns into 0.
			osversion = getInt(os.replaceAll("[^0-9]", ""), 0) ;
			engine = new WEngine() ;
		} else if (os.startsWith("Mac")) {
			String[] v = System.getProperty("os.version").split("\\.") ;
			// A version without a dot gives "" here, so osversion stays 0.
			osversion = getInt(v.length > 1 ? v[1] : "", 0) ;
			engine = new SOEngine() ;
		} else {
			engine = new SLEngine() ;
		}
		addDebugMessage("os=" + os + " osversion=" + osversion) ;
		// When setUI returns false, no scan runs: cards stays null and the list stays empty.
		if (engine.setUI(this)) scan() ;
	}

	/**
	 * One constraints object is reused for every component. Each call overwrites only gridy, gridx
	 * and gridwidth, and setConstraints copies the object, so the insets and fill set once apply
	 * everywhere.
	 */
	void place(GridBagLayout gridbag, GridBagConstraints c, java.awt.Component comp, int row, int col, int width) {
		c.gridy = row ;
		c.gridx = col ;
		c.gridwidth = width ;
		gridbag.setConstraints(comp, c) ;
		add(comp) ;
	}

	/**
	 * Places a caption in column col and a 16-character text field over the next two columns.
	 */
	TextField field(GridBagLayout gridbag, GridBagConstraints c, String name, int row, int col, String text) {
		place(gridbag, c, new Label(name), row, col, 1) ;
		TextField t = new TextField(text, 16) ;
		place(gridbag, c, t, row, col + 1, 2) ;
		return t ;
	}

	Button button(GridBagLayout gridbag, GridBagConstraints c, String name, int col) {
		Button b = new Button(name) ;
		b.addActionListener(this) ;
		place(gridbag, c, b, 4, col, 1) ;
		return b ;
	}

	//   Button presses: Scan, the four tasks, Eject and Log

	public void actionPerformed(ActionEvent e) {
		// The pressed button is identified by comparing references.
		Object b = e.getSource() ;
		if (b == logb) {
			logdlg.setVisible(true) ;
		} else if (b == tasks[0]) {
			scan() ;
		} else if (b == eject) {
			CardInfo ci = selected() ;
			if (ci == null) return ;
			// The rescan comes before the message, because scan posts its own "card(s) found" text
			// that would otherwise replace the eject result.
			boolean ok = engine.doEject(ci) ;
			scan() ;
			setMessage(ok ? engine.getDString(ci.id) + " ejected - the card can be removed" : "Eject failed") ;
		} else {
			// Steps run from 1 to 4, matching tasks[1] to tasks[4]; the loop only finds which one
			// was pressed.
			for (int step = 1 ; step < TASKS.length ; step++) {
				if (b == tasks[step]) runTask(step) ;
			}
		}
	}

	/**
	 * The form is read at press time. The labels go into the card's newpl1 and newpl2, and the
	 * copy folder and partition size go into the public cpydir and psize. A partition size that is
	 * not a number keeps the previous psize.
	 */
	void runTask(int step) {
		CardInfo ci = selected() ;
		if (ci == null) return ;
		ci.newpl1 = label1.getText().trim() ;
		ci.newpl2 = label2.getText().trim() ;
		cpydir = copydir.getText().trim() ;
		psize = getInt(partsize.getText(), psize) ;
		String d = engine.getDString(ci.id) ;
		boolean ok = engine.doTasks(ci, source.getText().trim(), fat32form.getState(), fat32boot.getState(), step) ;
		// The status is read before scan overwrites it. It holds the last message the job posted,
		// which is shown after "failed on", as in "Partition failed on Drive E: - Partition Switch
		// cancelled".
		String last = status.getText() ;
		engine.doCleanup(ci) ;
		scan() ;
		// Posted after the rescan so it stays on the status line, unless failed is set.
		setMessage(TASKS[step] + (ok ? " done on " + d : " failed on " + d + " - " + last)) ;
	}

	/**
	 * Returns null, and posts a message, when the last scan found no cards or no row is selected.
	 */
	CardInfo selected() {
		int i = cardlist.getSelectedIndex() ;
		if (cards == null || i < 0) {
			setMessage("No card selected") ;
			return null ;
		}
		return cards[i] ;
	}

	void scan() {
		cards = engine.getCardInfo() ;
		// Empty results set cards to null, so that cards and the list rows never disagree.
		cardlist.removeAll() ;
		if (cards == null || cards.length == 0) {
			cards = null ;
			// An engine's own reason (such as an old system) stays; only its scan message is replaced.
			if (status.getText().startsWith(SCANNING)) setMessage(NOCARDS) ;
			return ;
		}
		for (CardInfo ci : cards) {
			// For example, "/dev/sdb   8.0 GB   START FAT32". fmt1 and fmt2 index CardInfo.PTYPES.
			String s = engine.getDString(ci.id) + "   " + ci.ss + "   " + ci.pl1 + " " + CardInfo.PTYPES[ci.fmt1] ;
			if (ci.p2) s += " + " + ci.pl2 + " " + CardInfo.PTYPES[ci.fmt2] ;
			cardlist.add(s + (ci.bt ? "   bootable" : "") + (ci.rw ? "" : "   read-only")) ;
		}
		// A programmatic select sends no ItemEvent, so pick is called by hand.
		cardlist.select(0) ;
		pick() ;
		// Posted last, so it replaces the engine's scanning messages.
		setMessage(cards.length + " card(s) found") ;
	}

	/**
	 * Overwrites both label fields with the card's current labels, so text typed before a rescan
	 * is lost.
	 */
	void pick() {
		CardInfo ci = cards[cardlist.getSelectedIndex()] ;
		label1.setText(ci.pl1) ;
		label2.setText(ci.pl2) ;
	}

	public void itemStateChanged(ItemEvent e) {
		if (cards != null && cardlist.getSelectedIndex() >= 0) pick() ;
	}

	//   Called by YesNoDlg with the answer

	public void YNOK(boolean ok) {
		ynok = ok ;
	}

	/**
	 * Once failed is set, the status label keeps the failure text for good, but every message
	 * still goes to the log.
	 */
	public void setMessage(String s) {
		if (!failed) status.setText(s) ;
		addLogMessage(s) ;
	}

	//   The engine cannot work here: the message stays and no card job is offered (Scan still runs)

	public void setFailMessage(String s) {
		// The message is posted before failed is set; otherwise the failure text itself would
		// never reach the label.
		setMessage(s) ;
		failed = true ;
		// The loop starts at 1, so Scan stays enabled, and Log is never disabled.
		for (int i = 1 ; i < tasks.length ; i++) tasks[i].setEnabled(false) ;
		eject.setEnabled(false) ;
	}

	public void addLogMessage(String s) {
		logdlg.addLogMessage(s) ;
	}

	public void addDebugMessage(String s) {
		logdlg.addLogMessage(s) ;
	}

	/**
	 * Any failure, including a null s, returns def. Surrounding spaces are trimmed: " 12" gives
	 * 12, while "lk0p2" gives def.
	 */
	public int getInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim()) ;
		} catch (Exception e) {
			return def ;
		}
	}

	public long getLong(String s, long def) {
		try {
			return Long.parseLong(s.trim()) ;
		} catch (Exception e) {
			return def ;
		}
	}

	//   Size in KB as shown for a card: MB below 1,000,000 KB, else GB with one decimal

	public String getSize2(int kb) {
		// Integer division is used, so 999999 KB shows as "999 MB". 8010072 KB shows as "8.0 GB".
		// Locale.ROOT keeps the decimal point a dot on every system.
		if (kb < 1000000) return (kb / 1000) + " MB" ;
		return String.format(Locale.ROOT, "%.1f GB", kb / 1000000.0) ;
	}

	//   diskutil's size texts ("7.9 GB", "512.0 MB", "1.2 TB") in MB, decimal units; 0 if not a size

	public int getMBSize(String s) {
		String[] w = s.trim().split(" +") ;
		// k is the unit's first letter found in "KMGT" (K=0 to T=3). If there is no second word or
		// the letter is not listed, k is -1 and the result is 0.
		int k = (w.length > 1 && w[1].length() > 0 ? "KMGT".indexOf(Character.toUpperCase(w[1].charAt(0))) : -1) ;
		try {
			// The number is scaled by 1000^(k-1): "7.9 GB" gives 7.9×1000 = 7900, "1.2 TB" gives
			// 1200000, and "100 KB" rounds 0.1 down to 0.
			return k < 0 ? 0 : (int) Math.round(Double.parseDouble(w[0]) * Math.pow(1000, k - 1)) ;
		} catch (NumberFormatException e) {
			return 0 ;
		}
	}

	//   Cards come in powers of two GB; cards under 1 GB count as cards

	public boolean maybeHardDisk(int mb) {
		// mb is rounded to whole GB, and a power of two shares no bit with itself minus one. For
		// 8010 MB, gb is 8 and 8&7 is 0, so it counts as a card. For 2500 MB, gb rounds to 3 and
		// 3&2 is 2, so it is a probable hard disk. Anything under 1000 MB is always false.
		long gb = Math.round(mb / 1000.0) ;
		return mb >= 1000 && (gb & (gb - 1)) != 0 ;
	}
}
