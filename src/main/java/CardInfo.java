public class CardInfo {

	// public variables
	public int id;          // drive ID
	public String ss;       // size as shown, e.g. "7.9 GB"
	public int si;          // size in MB
	public boolean rw;      // true if read-write mounted
	public boolean bt;      // true if bootable
	public boolean p2;      // true if 2 parts
	public int fmt1;        // part 1 file system, an IS* code
	public int fmt2;        // part 2 file system, an IS* code
	public String pl1;      // Part1 Label
	public String pl2;      // Part2 Label
	public int p1size;
	public int p2size;
	public String newpl1;
	public String newpl2;

	// filesystem id finals
	public final static int ISNOT = 0;
	public final static int ISFAT12 = 1;
	public final static int ISFAT16 = 2;
	public final static int ISFAT32 = 3;
	public final static int ISEXFAT = 4;

	/**
	 * Indexed by the IS* codes above, so PTYPES[ISFAT32] is "FAT32" and ISNOT maps to "Unknown";
	 * keep both lists in step when adding a type.
	 */
	public final static String[] PTYPES = {"Unknown",
			"FAT12", "FAT16", "FAT32", "EXFAT" };

	public CardInfo(int id,         // drive#
					String ss,		// size as shown
					int si,   		// size in MB
					boolean rw,     // true if mounted read-write
					boolean bt,     // true if bootable
					boolean p2,     // true if 2 parts
					int fmt1,       // part 1 file system
					int fmt2,       // part 2 file system
					String pl1,     // Part 1 label
					String pl2,     // Part 2 label
					int p1size,
					int p2size
		) {
		this.id = id;
		this.ss = ss;
		this.si = si;
		this.rw = rw;
		this.bt = bt;
		this.p2 = p2;
		this.fmt1 = fmt1;
		this.fmt2 = fmt2;
		this.pl1 = pl1;
		this.pl2 = pl2;
		this.p1size = p1size;
		this.p2size = p2size;
		// New labels start equal to the current ones, so they differ only after a caller edits
		// newpl1 or newpl2.
		this.newpl1 = this.pl1;
		this.newpl2 = this.pl2;
	}
}
