/*
 * Drives Linux shell tools through bash to find removable cards, then repartition, format, mark
 * bootable and fill them with files under /media. setUI must run first, since every method reports
 * through the ui link and it is set there. getCardInfo scans the mount and fdisk listings into
 * CardInfo records. doTasks then runs partition, format, boot and copy steps for one card. Every
 * shell call goes through doCommand, which stores the exit status in lastrc; callers read it after
 * each step. The mounted1/mounted2 flags, pform, part2 and dodd are shared across calls and change
 * how later commands are built and read.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

// The OS Command Handler - UNIX/Linux
public class SLEngine implements SAEngine {

    static final String CRLF = "\r\n";
    static final String LF = "\n";
    static final String TAB = "\t";
    static final String ASTER = "*";
    static final String COLON = ":";
    static final String SPACE = " ";
    static final String QUOTE = "'";
    static final String DBLQUOTE = "\"";
    static final String SLASHDOT = "/.'";
    static final String SLASH = "/";
    static final String BLNKS = " +";
    static final char UNISPEC = (char) 160;
    static final String BASH = "bash", BOPT = "-c";
    static final String ERROR = "!Error ";
    static final String ECHO = "echo \"";
    static final String PIPESUDO = "\" | sudo -S ";
    static final String SUDO = "sudo ";
    static final String NOSUDO = "No SUDO permission - can't continue";
    static final String DEVS = "abcdefghijklmnopqrstuvwxyz";
    /**
     * Card ids below POFF are sd drive letters by index, ids from POFF below MMOFF are numbered sd
     * devices, and ids from MMOFF up are mmcblk devices; getDString decodes the same ranges.
     */
    static final int POFF = 100;
    static final int MMOFF = 1000;
    static final String SD = "sd";
    static final String MM = "mmcblk";
    static final String UCMEDIA = "/MEDIA/";
    static final String MEDIA = "/media/";
    static final String DEV = "/dev/";
    static final String FDISK = "fdisk ";
    static final String RW = "RW";
    static final String RO = "RO";
    static final String READONLY = "Read-Only";
    static final String READWRITE = " Read-Write";
    static final String UMNTCMD = "umount ";
    static final String MKDCMD = "mkdir /media/";
    static final String RMDCMD = "rm -r /media/";
    static final String MNTCMD = "mount ";
    static final String LISTCMD = "mount -l -t vfat,fat,msdos";
    static final String LDEVCMD = FDISK + "-l ";
    static final String FILECMD = "file -s ";
    static final String CD_COMMAND = "cd ";
    static final String COPY_COMMAND = "cp ";
    static final String MKDIR_COMMAND = " mkdir ";
    static final String COPYALL = " -r -v ";
    static final String ALLROOT = "*.*";
    static final String LS_COMMAND = "ls ";
    static final String COPYVOL = " '" + MEDIA;
    static final String EJECT_COMMAND = UMNTCMD + " " + MEDIA;
    static final String BOOTDISK = "BOOTDISK";
    /**
     * The DEL and PART scripts are fed to fdisk on stdin by echo, one answer per line. The DEL
     * scripts remove the old partitions (one or two), and the PART scripts create new ones, set
     * their types, print and write.
     */
    static final String DEL1SCR = "\nd\n1";
    static final String DEL2SCR = "\nd\n1\nd";
    static final String PART1SCR = "\nn\np\n1\n\n\nt\n4\np\nw\n";
    static final String PART3SCR = "\nn\np\n1\n\n\nt\nb\np\nw\n";
    static final String PART2SCR1 = "\nn\np\n1\n\n+";
    static final String PART2SCR2 = "M\nt\n4\nn\np\n2\n\n\nt\n2\nb\np\nw\n";
    static final String MKFS16CMD = "mkdosfs -F 16 -n ";
    static final String MKFS32CMD = "mkdosfs -F 32 -n ";
    /**
     * Reads the first 72 or 488 bytes of a partition to stdout. These end exactly where BOOT_CMD16
     * (offset 64 + 8) and BOOT_CMD32 (offset 480 + 8) write the 8-byte marker, so a marked card's
     * output ends with BOOTDISK.
     */
    static final String BT16_COMMAND = "dd bs=1 count=72 seek=0 conv=notrunc if=" + DEV;
    static final String BT32_COMMAND = "dd bs=1 count=488 seek=0 conv=notrunc if=" + DEV;
    static final String BOOT_CMD16 = "printf \"" + BOOTDISK + "\" | dd bs=1 count=8 seek=64 conv=notrunc of=";
    static final String BOOT_CMD32 = "printf \"" + BOOTDISK + "\" | dd bs=1 count=8 seek=480 conv=notrunc of=";
    static final String YES = "YES";
    static final String NO = "NO";
    static final String DSTRING = DEV + SD;

    public static Runtime rt = Runtime.getRuntime();

    Stick ui; // link to UI
    YesNoDlg yndlg;

    /**
     * While true, doCommand keeps stderr text without the error prefix and prefixes only when the
     * exit code is nonzero.
     */
    boolean dodd = false;
    /**
     * Exit code of the most recent doCommand, or -1 if the process could not be run; step methods
     * check it after their commands.
     */
    int lastrc = 0;
    CardInfo[] cix = null;
    /**
     * Both start true so the first unmount of each partition really runs; mount and unmount skip
     * work when the flag already matches.
     */
    boolean mounted1 = true;
    boolean mounted2 = true;
    boolean part2 = false;
    String failmessage = "";
    /**
     * True when partition names take a "p" before the number (mmcblk0p1); each task resets it from
     * the card id.
     */
    boolean pform = false;

    @Override
    public boolean setUI(Stick u) {
        ui = u;
        ui.addDebugMessage("engine link established");
        yndlg = new YesNoDlg(u);
        // An empty fdisk listing is taken to mean the program lacks the rights to run it.
        String q = doCommand(LDEVCMD);
        q = q.trim();
        if (q.length() == 0) {
            ui.setFailMessage(NOSUDO);
            return false;
        }
        return true;
    }

    @Override
    public String getDString(int id) {
        // Examples: id 1 gives /dev/sdb, id 101 gives /dev/sd1, id 1000 gives /dev/mmcblk0.
        if (id < POFF) {
            return DSTRING + DEVS.substring(id, id + 1);
        } else if (id < MMOFF) {
            return DSTRING + (id - POFF);
        } else {
            return DEV + MM + (id - MMOFF);
        }
    }

    public int getDrive(String n) { // n = sdx
        // For "sdb" the letter after the first two characters is "b", which maps to index 1.
        return DEVS.indexOf(n.substring(2));
    }

    @Override
    public boolean doTasks(CardInfo ci, String s, boolean fat32form, boolean fat32boot, int step) {
        part2 = false;
        pform = ci.id >= POFF;
        // step is the first step to run. 4 partitions, then skips formatting because partitioning
        // already created both filesystems. 3 formats, 2 makes bootable, 1 copies. Each step falls
        // through to the next, and any failure returns false. Other values do nothing and return
        // true.
        if (4 == step) {
            step = (doPart(ci) ? step - 2 : 0);
            if (step == 0) {
                return false;
            }
            part2 = true;
            step = 2;
        } else {
            part2 = ci.p2;
        }
        if (3 == step) {
            // The flags are inverted because doForm and doBoot take a FAT16 flag, so fat32form
            // false formats as FAT16.
            step = (doForm(ci, !fat32form) ? step - 1 : 0);
            if (step == 0) {
                return false;
            }
        }
        if (2 == step) {
            step = (doBoot(ci, !fat32boot) ? step - 1 : 0);
            if (step == 0) {
                return false;
            }
        }
        if (1 == step) {
            return doCopy(ci, s);
        }
        return true;
    }

    public boolean doPart(CardInfo ci) {
        yndlg.setInfo("Confirm Partitioning!",
                "You are about to format card " + getDString(ci.id)
                + " named " + ci.pl1,
                " into two partitions named " + ci.newpl1
                + " and " + ci.newpl2,
                "Are you sure you want to continue?");
        yndlg.setVisible(true);
        if (!ui.ynok) {
            lastrc = 1;
            ui.setMessage("Formatting cancelled");
            return false;
        }
        ui.setMessage("Partitioning " + getDString(ci.id)
                + " into two partitions named " + ci.newpl1
                + " and " + ci.newpl2);
        unmount(ci, 1);
        // The closing and reopening double quotes around the quoted size make bash join the
        // pieces, so a psize of 512 yields the fdisk answer "+512M" for the first partition.
        doCommand(ECHO + (ci.p2 ? DEL2SCR : DEL1SCR) + PART2SCR1 + DBLQUOTE + shellQuote(String.valueOf(ui.psize)) + DBLQUOTE + PART2SCR2 + DBLQUOTE + "|" + FDISK + getDString(ci.id));
        // Only the fdisk result is checked here; the mkfs results are overwritten by the mount
        // commands before the final lastrc test.
        if (lastrc != 0) {
            return false;
        }
        doCommand(MKFS16CMD + shellQuote(ci.newpl1) + SPACE + getDString(ci.id) + (pform ? "p1" : "1"));
        doCommand(MKFS32CMD + shellQuote(ci.newpl2) + SPACE + getDString(ci.id) + (pform ? "p2" : "2"));
        // Forces mount(ci, 2) to run for the fresh second filesystem; partition 1 stays unmounted
        // until doBoot or doCleanup mounts it.
        mounted2 = false;
        ci.pl1 = ci.newpl1;
        ci.pl2 = ci.newpl2;
        mount(ci, 2);
        return (lastrc == 0);
    }

    public boolean doForm(CardInfo ci, boolean f16) {
        yndlg.setInfo("Confirm Formatting!",
                "You are about to format card " + getDString(ci.id)
                + " named " + ci.pl1, "",
                "Are you sure you want to continue?");
        yndlg.setVisible(true);
        if (!ui.ynok) {
            lastrc = 1;
            ui.setMessage("Formatting cancelled");
            return false;
        }
        ui.setMessage("Formatting " + getDString(ci.id)
                + (f16 ? " as FAT16" : " as FAT32"));
        unmount(ci, 1);
        if (f16) {
            // FAT16 and FAT32 use different fdisk scripts, which differ only in the partition type
            // set before writing.
            doCommand(ECHO + (ci.p2 ? DEL2SCR : DEL1SCR) + PART1SCR + DBLQUOTE + "|" + FDISK + getDString(ci.id));
        } else {
            doCommand(ECHO + (ci.p2 ? DEL2SCR : DEL1SCR) + PART3SCR + DBLQUOTE + "|" + FDISK + getDString(ci.id));
        }
        part2 = false;
        // The card's label is updated only after mkfs, and the return reflects only the mkfs exit
        // code.
        doCommand((f16 ? MKFS16CMD : MKFS32CMD) + shellQuote(ci.newpl1) + SPACE + getDString(ci.id) + (pform ? "p1" : "1"));
        ci.pl1 = ci.newpl1;
        return (lastrc == 0);
    }

    public boolean doBoot(CardInfo ci, boolean bf16) {
        dodd = true;
        ui.setMessage("Making card bootable " + (bf16 ? " as FAT16" : " as FAT32"));
        unmount(ci, 1);
        // Writes the BOOTDISK marker that analyseDrives later looks for.
        String xd = getDString(ci.id) + (pform ? "p1" : "1");
        if (bf16) {
            doCommand(BOOT_CMD16 + xd);
        } else {
            doCommand(BOOT_CMD32 + xd);
        }
        int rc = lastrc; // the dd write's code, before mount runs its own commands
        mount(ci, 1);
        dodd = false;
        return (rc == 0 && lastrc == 0);
    }

    public boolean doCopy(CardInfo ci, String s) {
        ui.setMessage("Copying files from " + s + " to " + ci.id);
        // Each command runs in its own bash, so this cd only tests that the source folder exists;
        // later commands get s as their working directory instead.
        doCommand(CD_COMMAND + shellQuote(s));
        if (lastrc != 0) {
            return false;   // Folder not found
        }
        // Copies the loose files at the top of the source folder into the root of partition 1.
        doCommand(COPY_COMMAND + ALLROOT + SPACE + MEDIA + shellQuote(ci.pl1 + SLASH + "."), s);
        if (lastrc != 0) {
            return false;    // Copy failed
        }
        // The target folder is on partition 2 when the card has two partitions, otherwise on
        // partition 1; ls failing means it does not exist yet, so it is created.
        String t = SPACE + MEDIA + shellQuote((part2 ? ci.pl2 : ci.pl1)
                + SLASH + ui.cpydir);
        doCommand(LS_COMMAND + t, s);
        if (lastrc != 0) {
            doCommand(MKDIR_COMMAND + t, s);
            if (lastrc != 0) {
                return false;
            }
        }
        doCommand(COPY_COMMAND + COPYALL + shellQuote(ui.cpydir) + SPACE + MEDIA + shellQuote((part2 ? ci.pl2 : ci.pl1) + SLASH + "."), s);
        return (lastrc == 0);
    }

    @Override
    public void doCleanup(CardInfo ci) {
        // Remounts both partitions; each mount is skipped if its flag says it is already mounted.
        pform = ci.id >= POFF;
        mount(ci, 1);
        mount(ci, 2);
    }

    @Override
    public boolean doEject(CardInfo ci) {
        pform = ci.id >= POFF;
        unmount(ci, 1);
        if (ci.p2) {
            unmount(ci, 2);
        }
        return (lastrc == 0);
    }

    /**
     * Partition 2 is only unmounted when asked for explicitly, and each call clears the flag so
     * repeats do nothing.
     */
    void unmount(CardInfo ci, int p) {
        if (p == 1 && mounted1) {
            String xd = getDString(ci.id) + (pform ? "p1" : "1");
            doCommand(UMNTCMD + xd);
            mounted1 = false;
        } else if (p == 2 && mounted2) {
            String xd = getDString(ci.id) + (pform ? "p2" : "2");
            doCommand(UMNTCMD + xd);
            mounted2 = false;
        }
    }

    void mount(CardInfo ci, int p) {
        if (p == 1 && !mounted1) {
            String xd = getDString(ci.id) + (pform ? "p1" : "1");
            // The mount point directory is removed and recreated under the current label before
            // mounting, so a renamed card gets a fresh folder.
            doCommand(RMDCMD + shellQuote(ci.pl1));
            doCommand(MKDCMD + shellQuote(ci.pl1));
            doCommand(MNTCMD + xd + SPACE + MEDIA + shellQuote(ci.pl1));
            mounted1 = true;
        } else if (p == 2 && !mounted2) {
            String xd = getDString(ci.id) + (pform ? "p2" : "2");
            doCommand(RMDCMD + shellQuote(ci.pl2));
            doCommand(MKDCMD + shellQuote(ci.pl2));
            doCommand(MNTCMD + xd + SPACE + MEDIA + shellQuote(ci.pl2));
            mounted2 = true;
        }
    }

    @Override
    public CardInfo[] getCardInfo() {
        int n = analyseDrives();
        ui.addDebugMessage("drives=" + n);
        return cix;
    }

    // mount -l (;fdisk -l)
    public int analyseDrives() {
        String line = "";
        ui.setMessage("Scanning for suitable cards ("
                + ui.testssize + " or less) ... "
                + " - please wait ...");
        String s = doCommand(LISTCMD);
        // s could be of the form:
        // /dev/sda1 on /media/WINXP type fuseblk (rw,allow_other,blksize=4096)
        // /dev/sda1 on /media/WINXP type vfat (rw,...)
        // /dev/mmcblk0p1 on /media/sdcard type vfat (rw,uid=1000,gid=10)
        String[] ss = s.split(CRLF);
        int lines = ss.length;
        if (lines == 0) {
            cix = null;
            return 0;
        }
        CardInfo[] found = new CardInfo[lines];
        int n = 0;
        int driveNo = 0;
        int pn = 0;
        String devpid = "";
        String devname = "";
        int size = 0;
        String size2 = "";
        boolean ro = false;
        boolean rw = false;
        boolean p2 = false;
        int p1type = 0, p2type = 0;
        String pl1 = "SMALL", pl2 = "LARGE";
        int p1size = 0;
        int p2size = 0;
        for (int i = 0; i < lines; i++) {
            ss[i] = ss[i].replace(COLON, SPACE).trim();
            ss[i] = ss[i].replace(UNISPEC, ' ').trim();
            // After colons and non-breaking spaces become spaces, "/dev/sdb1 on /media/X type vfat
            // (rw,...)" splits into device, "on", mount point, "type", filesystem and options,
            // used below as fields 0, 2 and 5.
            String[] sp = ss[i].split(BLNKS);
            if (sp[0].startsWith(DEV)) {   // handle this device
                devname = sp[0].substring(DEV.length());
                int dl = devname.length();
                // Names ending "p<digit>" (mmcblk0p1) use the "p1"/"p2" suffix form. This assumes
                // single-digit partition numbers. pform is engine-wide; each task sets it again
                // from its card's id.
                pform = (devname.charAt(dl - 2) == 'p');
                String curdev = "";
                int drive;
                // Example: "mmcblk0p1" has 'p' second from the end, giving drive 1000 and device
                // "mmcblk0"; "sdb1" gives drive 1 and device "sdb".
                if (devname.startsWith(MM)) {
                    drive = MMOFF + ui.getInt(devname.substring(MM.length(), dl - 2), -1);
                    curdev = devname.substring(0, dl - 2);
                } else if (pform) {
                    drive = POFF + ui.getInt(devname.substring(SD.length(), dl - 2), -1);
                    curdev = devname.substring(0, dl - 2);
                } else {
                    drive = getDrive(devname.substring(0, dl - 1));
                    curdev = devname.substring(0, dl - 1);
                }
                // A record is emitted when the device changes from the previous matching line, so
                // partitions of one device are combined only when their lines are adjacent.
                if (!devpid.equals(curdev)) {
                    if (devpid.length() != 0) {
                        found[n] = new CardInfo(driveNo, size2, size, rw, ro, p2, p1type, p2type, pl1, pl2, p1size, p2size);
                        n++;
                    }
                    devpid = curdev;
                    driveNo = drive;
                    pn = 0;
                    line = doCommand(LDEVCMD + DEV + devpid);
                    line = line.replace(COLON, SPACE).trim();
                    line = line.replace(UNISPEC, ' ').trim();
                    if (line.length() == 0) {
                        // must be a special "device"
                        devpid = "";
                        continue;
                    }
                    String[] sq = line.split(CRLF);
                    int sql = sq.length;
                    // The last one or two lines of the fdisk listing are taken as the partition
                    // rows, depending on whether the next-to-last line names this device.
                    p2 = (getNumP(sq, DEV + devpid) == 2);
                    if (p2) {
                        p1size = getPSize(sq[sql - 2]);
                        p1type = getFormat(sq[sql - 2]);
                        p2size = getPSize(sq[sql - 1]);
                        p2type = getFormat(sq[sql - 1]);
                    } else {
                        p1size = getPSize(sq[sql - 1]);
                        p1type = getFormat(sq[sql - 1]);
                    }
                    line = sq[0].trim();
                    if (line.length() == 0) {
                        line = sq[1].trim();
                    }
                    String[] ssq = line.split(BLNKS);
                    // Field 4 of the header line is the byte count; for 8053063680 bytes, kb is
                    // 8053063 and size is 8053.
                    long kb = ui.getLong(ssq[4], 0L) / 1000L;
                    size = (int) (kb / 1000L);
                    size2 = ui.getSize2((int) kb);
                }
                // The partition number is what follows the device name (and the "p" when present):
                // "sdb2" gives "2".
                String part = devname.substring(curdev.length() + (pform ? 1 : 0));
                int p = 1;
                if ("1".equals(part) && pn == 0) {
                    pn = 1;
                } else if ("2".equals(part)) {
                    p = 2;
                    pn = 2;
                }
                String loc = sp[2];
                if (loc.startsWith(MEDIA)) {
                    if (p == 1) {
                        pl1 = loc.substring(MEDIA.length());
                        ro = false;
                        // Partition 1 is unmounted so its start can be read, then remounted at
                        // /media/<label> after the marker check.
                        String xd = devpid + (pform ? "p1" : "1");

                        doCommand(UMNTCMD + DEV + xd);
                        String s1;
                        // Only FAT12 and FAT16 (72-byte read) or FAT32 (488-byte read) are
                        // checked. Any other type never sets ro.
                        if (p1type == CardInfo.ISFAT12 || p1type == CardInfo.ISFAT16) {
                            s1 = doCommand(BT16_COMMAND + xd);
                        } else if (p1type == CardInfo.ISFAT32) {
                            s1 = doCommand(BT32_COMMAND + xd);
                        } else {
                            s1 = "";
                        }
                        if (s1.endsWith(BOOTDISK)) {
                            ro = true;
                        }
                        doCommand(RMDCMD + shellQuote(pl1));
                        doCommand(MKDCMD + shellQuote(pl1));
                        doCommand(MNTCMD + DEV + xd + SPACE + MEDIA + shellQuote(pl1));

                    } else {
                        pl2 = loc.substring(MEDIA.length());
                    }

                }
                String opts = sp[5].toUpperCase();
                // RW is tested before RO; a line with neither counts as not writable.
                if (opts.indexOf(RW) != -1) {
                    rw = true;
                } else if (opts.indexOf(RO) != -1) {
                    rw = false;
                } else {
                    rw = false;
                }
            }
        }
        if (devpid.length() != 0) {
            found[n] = new CardInfo(driveNo, size2, size, rw, ro, p2, p1type, p2type, pl1, pl2, p1size, p2size);
            n++;
        }
        // found was sized to the number of mount lines; only the first n entries were filled, so
        // they are copied into an exact-size array.
        cix = new CardInfo[n];
        for (int i = 0; i < n; i++) {
            cix[i] = found[i];
        }
        return n;
    }

    int getPSize(String s) {
        String s2[] = s.split(BLNKS);
        // With the row in the comment, field 3 is 1548288, giving 1548288 / 1024 = 1512.
        return ui.getInt(s2[3], 0) / 1024; //    /dev/sdb1           2048     1550335     1548288 '756'M    b W95 FAT32
    }

    int getNumP(String sq[], String s) {
        String ss = sq[sq.length - 2];
        return (ss.startsWith(s) ? 2 : 1);
    }

    public int getFormat(String s) {
        // Scans from the last type name down to index 1 and returns the first one found in the
        // line, so later entries win when several match; 0 means none matched.
        for (int i = CardInfo.PTYPES.length - 1; i > 0; i--) {
            if (s.indexOf(CardInfo.PTYPES[i]) != -1) {
                return i;
            }
        }
        return 0;
    }

    private static String shellQuote(String v) {
        // Wraps a value in single quotes and turns each embedded quote into '\'' so bash reads it
        // literally: O'Neil becomes 'O'\''Neil'.
        return QUOTE + v.replace(QUOTE, "'\\''") + QUOTE;
    }

    public String doCommand(String cmd) {
        return doCommand(cmd, null);
    }

    /**
     * The check flag is passed on, but the four-argument form does not read it.
     */
    public String doCommand(String cmd, boolean check) {
        return doCommand(cmd, null, check);
    }

    public String doCommand(String cmd, String dir) {
        return doCommand(cmd, dir, false);
    }

    public String doCommand(String cmd, String dir, boolean check) {
        String ret = "";
        int line_no = 0;
        int err = 0;

        String cm[] = {BASH, BOPT, cmd};
        try {
            Process process
                    = rt.exec(cm, null, (dir == null ? null : new File(dir)));
            InputStream pipeOut = process.getInputStream();
            InputStreamReader ard = new InputStreamReader(pipeOut);
            BufferedReader ardReader = new BufferedReader(ard);
            InputStream pipeErr = process.getErrorStream();
            InputStreamReader are = new InputStreamReader(pipeErr);
            BufferedReader areReader = new BufferedReader(are);
            String str;
            // Stdout is read fully first; stderr is read only if stdout produced nothing.
            while ((str = ardReader.readLine()) != null) {
                ret += (line_no > 0 ? CRLF : "") + str;
                line_no++;
            }
            if (ret == "") {
                // Outside dd mode, stderr text is returned after the error prefix; if stderr is
                // empty too, the bare prefix is cleared so the result is "".
                if (!dodd) {
                    ret = ERROR;
                }
                while ((str = areReader.readLine()) != null) {
                    ret += CRLF + str;
                }
                if (ret.equals(ERROR)) {
                    ret = "";
                }
            }
            int rc = process.waitFor();
            ardReader.close();
            areReader.close();
            process.getOutputStream().close();
            lastrc = rc;
            // In dd mode a nonzero exit is flagged in front of whatever output was collected.
            if (dodd && rc != 0) {
                ret = ERROR + CRLF + ret;
            }
            ui.addDebugMessage("Command '" + cmd + "' = '" + ret + "'");
            ui.addDebugMessage("   return code was " + rc);
            return ret;
        } catch (Exception e) {
            // A failure to start or wait on the process is reported as exit code -1 and an error
            // string carrying the exception text.
            lastrc = -1;
            ui.addDebugMessage("Command '" + cmd + "' = failed - " + e);
            return ERROR + e + CRLF;
        }
    }
}
