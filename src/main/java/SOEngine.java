/*
 * Uses macOS command-line tools, run through bash, to find small removable cards, partition or
 * format them as FAT, write a boot marker, and copy files onto them. doTasks runs the stages from
 * a start level downward, and each stage reports success through lastrc, which doCommand sets to
 * the exit code of the last process. The mounted flag is shared by unmount, mount and doCleanup,
 * so a card is unmounted once before raw writes and remounted afterwards. analyseDrives parses
 * diskutil output into CardInfo records kept in cix, which getCardInfo returns.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SOEngine implements SAEngine {

	final static String CRLF="\r\n",TAB="\t",ASTER="*",COLON=":",QUOTE="'",DBLQUOTE="\"";
	final static String SLASHDOT="/.'",SLASH="/";
	final static String BASH="bash", BOPT="-c", ERROR="!Error ";
	final static String DU="diskutil ",DUL="list",DUI="info ";
	final static String S1="s1",S2="s2";
	final static String DEV="/dev/", DISK="disk";	// Mac drive info
	final static String BLNKRX = "  +";	// regex for 2 or more blanks
	final static String READONLY = "Read-Only",FSYSTEM="File System";	// for drive info
	/**
	 * Picks the df line mounted at "/", turns every 's' and '/' into a blank, keeps fields 2 and 3
	 * and joins them with 's': "/dev/disk1s1" becomes " dev di k1 1", then "di k1", then "disk1",
	 * which analyseDrives compares with "disk"+id.
	 */
	final static String SYS_COMMAND = "df | grep -e \"/$\" | sed s/[s/]/\\ /g | awk '{print $2\" \"$3 }' | sed s/\\ /s/g";
	final static String DU_COMMAND = "diskutil info ";
	final static String UNMNT_COMMAND = "diskutil unmountDisk ";
	final static String MNT_COMMAND = "diskutil mountDisk ";
	final static String EJECT_COMMAND = "hdiutil eject ";
	final static String PRT210_SUFFIX=" 2 MBR \"MS-DOS FAT16\" '";
	final static String PRT310_SUFFIX="' ";
	final static String PRT410_SUFFIX=" \"MS-DOS FAT32\" '";
	final static String PART_COMMAND = "diskutil partitionDisk ";
	final static String PRT209_SUFFIX=" 2 MBRFormat \"MS-DOS FAT16\" '";
	final static String PRT309_SUFFIX="' ";
	final static String PRT409_SUFFIX=" \"MS-DOS FAT32\" '";
	/**
	 * Size of the second partition: R is used when ui.osversion is 6 or more, and 16M otherwise.
	 */
	final static String R="' R",M16="' 16M";
	final static String NEWFS_CMD16 = "newfs_msdos -F 16 -v '";
	final static String NEWFS_CMD16B = "newfs_msdos -F 16 -b 65536 -v '";
	final static String NEWFS_CMD32 = "newfs_msdos -F 32 -v '";
	final static String DEV_SUFFIX="' /dev/";
	final static String CD_COMMAND = "cd ";
	final static String COPY_COMMAND="cp ";
	final static String MKDIR_COMMAND = " mkdir ";
	final static String COPYALL=" -R -v ";
	final static String ALLROOT = "*.*";
	final static String LS_COMMAND = "ls ";
	final static String COPYVOL= " '/Volumes/";
	final static String BOOTDISK = "BOOTDISK";
	/**
	 * The byte counts end exactly after the marker written below: 0x40 (64) + 8 = 72 for FAT16,
	 * and 0x1e0 (480) + 8 = 488 for FAT32. So a marked card's read ends with "BOOTDISK".
	 */
	final static String BT16_COMMAND = "dd bs=1 count=72 seek=0 conv=notrunc if=/dev/";
	final static String BT32_COMMAND = "dd bs=1 count=488 seek=0 conv=notrunc if=/dev/";
	final static String BOOT_CMD16 = "printf \"BOOTDISK\" | dd bs=1 count=8 seek=0x40 conv=notrunc of=/dev/";
	final static String BOOT_CMD32 = "printf \"BOOTDISK\" | dd bs=1 count=8 seek=0x1e0 conv=notrunc of=/dev/";
	final static String BOOT_SUFFIX = "s1";
	final static String DATA_SUFFIX = "s2";
	final static String YES="YES",NO="NO",SYSDISK=" system disk ",DSTRING="Device disk";
	public static Runtime rt=Runtime.getRuntime();
	Stick ui;
	YesNoDlg yndlg;
	/**
	 * While true, doCommand returns stderr alone when stdout is empty, and puts ERROR in front of
	 * the output on a nonzero exit code.
	 */
	boolean dodd=false;
	/**
	 * Exit code of the last command; it is 1 after a cancelled dialog and -1 when the process
	 * could not be run.
	 */
	int lastrc=0;
	CardInfo[] cix;
	/**
	 * part2 makes doCopy put the copy directory on the second partition instead of the first.
	 */
	boolean mounted=true,part2=false;
	/**
	 * Link to user interface
	 **/
	public boolean setUI(Stick ui) {
		this.ui=ui;
		this.ui.addDebugMessage("engine link established");
		yndlg=new YesNoDlg(this.ui);


		return true;
	}
	public String getDString(int id) {return DSTRING+id;}
	public boolean doTasks(CardInfo ci, String source, boolean wantfat32,
						   boolean bootfat32, int startlevel) {
		/* startlevel: 
		 *  1 - just copy files
		 *  2 - make bootable AND copy
		 *  3 - format AND copy
		 *  4 - makecards AND ...
		 */
		part2=false;
		if (startlevel==4 && !doPart(ci)) return false;
		// partitionDisk already creates both FAT volumes, so level 4 skips formatting and copies
		// the directory to the new second partition.
		if (startlevel==4) {part2=true;startlevel=2;}
		else part2=ci.p2;
		if (startlevel==3) {
			if (!doForm(ci,!wantfat32)) return false;
			startlevel=2;
		}
		if (startlevel==2) {
			if (!doBoot(ci,!bootfat32)) return false;
			startlevel=1;
		}
		if (startlevel==1) return doCopy(ci,source);
		return true;
	}

	
	public boolean doPart(CardInfo ci) {
		yndlg.setInfo("Confirm Partitioning!",
					  "You are about to format card "+DEV+DISK+ci.id+" named "+ci.pl1,
					  " into two partitions named "+ci.newpl1+" and "+ci.newpl2,
					  "Are you sure you want to continue?");
		yndlg.setVisible(true);
		// ui.ynok holds the answer from the dialog just shown.
		if (!ui.ynok){
			lastrc=1;ui.setMessage("Formatting cancelled");
			return false;
		}else{
			ui.setMessage("Partitioning "+DEV+DISK+ci.id+" into two partitions named "+ci.newpl1+" and "+ci.newpl2);
			// For id 2, names BOOT and DATA, and psize 32, this builds: diskutil partitionDisk
			// disk2 2 MBR "MS-DOS FAT16" 'BOOT' 32M "MS-DOS FAT32" 'DATA' R.
			if (ui.osversion>=6)
				doCommand(PART_COMMAND+DISK+ci.id+PRT210_SUFFIX+sq(ci.newpl1)+PRT310_SUFFIX+ui.psize+"M"+PRT410_SUFFIX+sq(ci.newpl2)+R);
			else
				doCommand(PART_COMMAND+DISK+ci.id+PRT209_SUFFIX+sq(ci.newpl1)+PRT309_SUFFIX+ui.psize+"M"+PRT409_SUFFIX+sq(ci.newpl2)+M16);
			ci.pl1=ci.newpl1;ci.pl2=ci.newpl2;
		}
		// lastrc here is the exit code of the partition command.
		return (lastrc==0);
	}
	
	public boolean doForm(CardInfo ci,boolean fat16) {
		yndlg.setInfo("Confirm Formatting!",
					  "You are about to format card "+DEV+DISK+ci.id+" named "+ci.pl1,
					  "",
					  "Are you sure you want to continue?");
		yndlg.setVisible(true);
		if (!ui.ynok){
			lastrc=1;ui.setMessage("Formatting cancelled");
			return false;
		}else{
			ui.setMessage("Formatting "+DEV+DISK+ci.id+(fat16?" as FAT16":" as FAT32"));
			// newfs_msdos writes to the raw slice, so the disk is unmounted first. It stays
			// unmounted until a later mount call.
			unmount(ci);
			if (!fat16)
				doCommand(NEWFS_CMD32+sq(ci.newpl1)+DEV_SUFFIX+DISK+ci.id+S1);
			else if (ci.si>2000)
				doCommand(NEWFS_CMD16B+sq(ci.newpl1)+DEV_SUFFIX+DISK+ci.id+S1);
			else
				doCommand(NEWFS_CMD16+sq(ci.newpl1)+DEV_SUFFIX+DISK+ci.id+S1);
			ci.pl1=ci.newpl1;
		}
		return (lastrc==0);
	}
	public boolean doBoot(CardInfo ci,boolean fat16) {
		// dd writes its transfer report to stderr and nothing to stdout, so dodd keeps that report
		// and flags a nonzero exit.
		dodd=true;
		ui.setMessage("Making card bootable "+(fat16?" as FAT16":" as FAT32"));
		unmount(ci);
		if (fat16)
			doCommand(BOOT_CMD16+DISK+ci.id+S1);
		else
			doCommand(BOOT_CMD32+DISK+ci.id+S1);
		int rc=lastrc;	// the boot write's code, before mount runs its own command
		dodd=false;
		mount(ci);
		return (rc==0 && lastrc==0);
	}
	public boolean doCopy(CardInfo ci,String source) {
		ui.setMessage("Copying files from "+source+" to "+DISK+ci.id);
		// Each bash call is a separate process, so this cd only checks that source is a directory.
		// The later commands get source as their working directory instead.
		doCommand(CD_COMMAND+QUOTE+sq(source)+QUOTE);
		if (lastrc!=0) return false;
		// COPYVOL opens a single-quoted path and SLASHDOT closes it, so volume names with spaces
		// survive the shell.
		doCommand(COPY_COMMAND+ALLROOT+COPYVOL+sq(ci.pl1)+SLASHDOT,source);
		if (lastrc!=0) return false;
		// A nonzero exit from ls means the directory is missing on the target volume, so it is
		// created before the recursive copy.
		doCommand(LS_COMMAND+COPYVOL+sq(part2?ci.pl2:ci.pl1)+SLASH+sq(ui.cpydir)+QUOTE,source);
		if (lastrc!=0) {
			doCommand(MKDIR_COMMAND+COPYVOL+sq(part2?ci.pl2:ci.pl1)+SLASH+sq(ui.cpydir)+QUOTE,source);
			if (lastrc!=0) return false;
		}
		doCommand(COPY_COMMAND+COPYALL+QUOTE+sq(ui.cpydir)+QUOTE+COPYVOL+sq(part2?ci.pl2:ci.pl1)+SLASHDOT,source);
		return (lastrc==0);
	}

	/** escape a value for use inside a single-quoted shell word */
	private static String sq(String s) {
		// Ends the quote, adds an escaped quote, and reopens it: Bob's becomes Bob'\''s. A null
		// value becomes the text "null".
		return String.valueOf(s).replace(QUOTE, "'\\''");
	}

	public void doCleanup(CardInfo ci) {mount(ci);}
	public boolean doEject(CardInfo ci) {
		doCommand(EJECT_COMMAND+DEV+DISK+ci.id);
		return (lastrc==0);
	}

	
	/**
	 * Because of the flag, repeated calls run diskutil only once until mount is called.
	 */
	void unmount(CardInfo ci) {
		if (mounted) {
			doCommand(UNMNT_COMMAND+DISK+ci.id);
			mounted=false;
		}
	}
	void mount(CardInfo ci) {
		if (!mounted) {
			doCommand(MNT_COMMAND+DISK+ci.id);
			mounted=true;
		}
	}

	public CardInfo[] getCardInfo() {
		// return null if OSX too old
		if (ui.osversion<3) {
			ui.setMessage("OSX too old - can't continue");
			return null;
		}else{
			// The count is only logged. Callers get cix, which is null when no card qualified.
			int drives=analyseDrives();
			ui.addDebugMessage("drives="+drives);
			return cix;
		}
	}

	public int analyseDrives() {
		String sysdisk,dinfo,dsizes;
		String parts[],words[];
		int drives=0;
		int size;
		boolean rdonly;
		CardInfo found[];
		String slcard;
		int fs,fs2;
		ui.setMessage("Scanning for suitable cards ("+ui.testssize+" or less) ... "+" - please wait ...");
		sysdisk=doCommand(SYS_COMMAND);
		dinfo=doCommand(DU+DUL);
		// doCommand joins output lines with CRLF, so each piece after the first is one disk's
		// block. Its first line looks like "disk2 (external, physical):", which gives the id "2".
		parts=dinfo.split(DEV);
		found=new CardInfo[parts.length-1];
		for (int j=0;j<found.length;j++)
			found[j]=null;
		// found is indexed by drives, not by i, so skipped disks leave no gaps.
		for (int i=1;i<parts.length;i++) {
			String[] parts2=parts[i].split(CRLF);
			String parts3=parts2[0];
			slcard=parts3.trim().substring(DISK.length());
			if (slcard.indexOf(" ")>0)
				slcard=slcard.substring(0,slcard.indexOf(" "));
			int islcard=ui.getInt(slcard,0);
			if (sysdisk.equals(DISK+islcard)) {
				ui.addLogMessage("Skipping "+SYSDISK+islcard);
				continue;
			}
			// The third line is the whole-disk row. Its size word starts with '*', so "*7.9 GB"
			// gives dsizes "7.9 GB".
			parts3=parts2[2];
			parts3=parts3.trim();
			words=parts3.split(" +");
			dsizes=null;
			for (int j=2;j<words.length;j++) {
				if (words[j].startsWith(ASTER)) {
					dsizes=words[j].substring(1)+" "+words[j+1];
					break;
				}
			}
			if (dsizes==null) {
				ui.addLogMessage("Skipping "+islcard+" - not a card");
				continue;
			}
			// get size and check
			size=ui.getMBSize(dsizes);
			if (size>ui.testisize) {
				ui.addLogMessage("Skipping "+islcard+" - too big - size = "+size/1000+"GB");
				continue;
			}
			if (ui.maybeHardDisk(size)) {
				ui.addLogMessage("Skipping "+islcard+" - probable hard disk (size in Gb not a power of 2) "+size+"MB");
				continue;
			}
			// get partition info
			boolean p2ok=(parts2.length>4);
			// A disk listed with no partition row (a whole-disk filesystem, or none) is no card.
			if (parts2.length<4) {
				ui.addLogMessage("Skipping "+islcard+" - not a card");
				continue;
			}
			parts3=parts2[3];
			parts3=parts3.trim();
			// Splitting on two or more blanks keeps a volume name with single spaces in one word.
			// For "1:  DOS_FAT_32 NO NAME  7.9 GB  disk2s1", words[1] is "DOS_FAT_32 NO NAME" and
			// words[2] is "7.9 GB".
			words=parts3.split(BLNKRX);
			int sl1=ui.getMBSize(words[2]);	// get partition size
			parts3=words[1];	// get partition type
			int ich=parts3.indexOf(" ");
			if (ich==-1) {
				ui.addLogMessage("Skipping "+islcard+" - not a card");
				continue;
			}
			String pl1=parts3.substring(ich).trim();
			// get format
			fs=fs2=0;
			int sl2=-1;
			String pl2="";
			// Reads the value after the colon on the "File System" line of diskutil info for slice
			// s1, and maps it to a CardInfo format index.
			parts3=doCommand(DU+DUI+DISK+islcard+S1);
			ich=parts3.indexOf(FSYSTEM);
			if (ich!=-1) {
				parts3=parts3.substring(parts3.indexOf(":",ich)+1);
				parts3=parts3.substring(0,parts3.indexOf(CRLF));
				fs=getFormat(parts3.trim().toUpperCase());
			}
			if (p2ok) {
				parts3=parts2[4];
				words=parts3.trim().split(BLNKRX);
				sl2=ui.getMBSize(words[2]);	// get partition size
				parts3=words[1];	// get partition type
				ich=parts3.indexOf(" ");
				if (ich==-1) {
					ui.addLogMessage("Skipping "+islcard+" - not a card");
					continue;
				}
				pl2=parts3.substring(ich).trim();
				parts3=doCommand(DU+DUI+DISK+islcard+S2);
				ich=parts3.indexOf(FSYSTEM);
				if (ich!=-1) {
					parts3=parts3.substring(parts3.indexOf(":",ich)+1);
					parts3=parts3.substring(0,parts3.indexOf(CRLF));
					fs2=getFormat(parts3.trim().toUpperCase());
				}
			}
			// get writable
			rdonly=false;
			parts3=doCommand(DU+DUI+DISK+islcard);
			ich=parts3.indexOf(READONLY);
			if (ich!=-1) {
				parts3=parts3.substring(parts3.indexOf(":",ich)+1);
				parts3=parts3.substring(0,parts3.indexOf(CRLF));
				rdonly=YES.equals(parts3.trim().toUpperCase());
			}
			// get bootable
			boolean bootable=false;
			// The whole disk is unmounted so dd can read the start of s1, then it is mounted
			// again. This path does not change the shared mounted flag.
			doCommand(UNMNT_COMMAND+DISK+islcard);
			String bootdisk;
			if (fs==CardInfo.ISFAT12 || fs==CardInfo.ISFAT16)
				bootdisk=doCommand(BT16_COMMAND+DISK+islcard+S1);
			else if (fs==CardInfo.ISFAT32)
				bootdisk=doCommand(BT32_COMMAND+DISK+islcard+S1);
			else bootdisk="";
			if (bootdisk.endsWith(BOOTDISK)) bootable=true;
			doCommand(MNT_COMMAND+DISK+islcard);
			// add to list
			found[drives]=new CardInfo(islcard,dsizes,size,!rdonly,bootable,p2ok,fs,fs2,pl1,pl2,sl1,sl2);
			drives++;
		}
		// cix keeps only the filled slots of found.
		if (drives==0) cix=null;
		else {
			cix=new CardInfo[drives];
			for (int j=0;j<drives;j++)
				cix[j]=found[j];
		}
		return drives;
	}
	public int getFormat(String cpt) {
		// Checks from the last entry down to index 1, so a later entry wins when several appear in
		// the text. No match returns 0.
		for (int i=CardInfo.PTYPES.length-1;i>0;i--) {
			if (cpt.indexOf(CardInfo.PTYPES[i])!=-1) return i;
		}
		return 0;
	}
	public String doCommand(String cmd) { return doCommand(cmd,null); }
	public String doCommand(String cmd,String dir) {
		String ret="",line;
		// Running through bash -c lets commands use pipes, quoting and globbing.
		String cmds[]={BASH,BOPT,cmd};
		int iline=0;
		try{
			File dx;
			if (dir==null) dx=null;
			else dx=new File(dir);
			// A null dir makes the process use the current working directory.
			Process process = rt.exec(cmds,null,dx);
			InputStream is=process.getInputStream();
			InputStreamReader isr=new InputStreamReader(is);
			BufferedReader br=new BufferedReader(isr);
			InputStream ex=process.getErrorStream();
			InputStreamReader iex=new InputStreamReader(ex);
			BufferedReader bex=new BufferedReader(iex);
			while ((line=br.readLine())!=null){
				ret=ret+(iline>0 ? CRLF : "") + line;
				iline++;
			}
			// stderr is read only when stdout gave nothing. Without dodd, its lines follow ERROR,
			// and if stderr is empty too the result goes back to "".
			if (ret=="") {
				if (!dodd) ret=ERROR;
				while ((line=bex.readLine())!=null)
					ret=ret+CRLF+ line;
				if (ret.equals(ERROR)) ret="";
			}
			// The streams are read before waitFor, so the exit code is taken after all output has
			// been read.
			int rc=process.waitFor();
			br.close();bex.close();process.getOutputStream().close();
			lastrc=rc;
			if (dodd && rc!=0) ret=ERROR+CRLF+ret;
			ui.addDebugMessage("Command '"+cmd+"' = '"+ret+"'");
			ui.addDebugMessage("   return code was "+rc);
		}catch (Exception e) {
			// lastrc of -1 marks a command that could not be started or read. ERROR plus the
			// exception text is returned.
			lastrc=-1;
			ui.addDebugMessage("Command '"+cmd+"' = failed - "+e);
			ret=ERROR+e+CRLF;
		}
		return ret;
	}
}
