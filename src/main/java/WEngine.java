import com.sun.security.auth.module.NTSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

//
//  Windows implementation of Engine class for real stick
//

public class WEngine implements SAEngine, Runnable {

	/**
	 * System.loadLibrary maps each name to a platform file, on Windows asseng32.dll or
	 * asseng64.dll, searched on java.library.path.
	 */
	private static final String
	
	ASSDLL32 = "asseng32" ,         //  32-bit Engine DLL name
	ASSDLL64 = "asseng64" ;         //  64-bit Engine DLL name

	static final String                             //  Strings for Messages
	
	ADMIN    = "S-1-5-32-544" ,     //  SID for Administrators group
	FAILMSG  = "Failed to load either asseng32 or asseng64 libraries" ,
	RUNASX   = "STICK needs Administrator permission - start it by double-clicking STICKX.CMD" ,
	SWITCHED = "Partitions have been switched - remove and re-insert card" ,
	UPDATED  = "Partitions have been updated - remove and re-insert card" ,
	COPIED   = "Files have been copied - remove and re-insert card" ,
	CONTINUE = "(program will then continue)" ,
	FORMCMD  = "format " ,
	FORMFAT  = " /fs:" ,
	FORMF16  = "FAT " ,
	FORMF32  = "FAT32 " ,
	LABELCMD = "LABEL " ,
	FORMVOL  = " /v:" ,
	FORMYES  = " /y" ,
	FORMQUICK  = " /q" ,
	DSTRING  = "Drive" ,
	DRIVES   = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" ,
	
	LF   = "\n" ,
	CRLF = "\r\n" ,
	TAB = "\t" ,
	COLON   = ":" ,
	SLASH   = "\\" ,
	SPACE   = " " ,
	CMD     = "cmd" ,
	COPT    = "/c" ,
	ERROR   = "!Error " ,
	COPYCMD = "copy " ,
	XCOPYCMD = "xcopy ",
	XCOPYOPT = " /e /i /y",
	ALLROOT = "*.*"
	;

	/**
	 * The same bits are passed to NBoot to pick the boot code and are tested in the NBootTest
	 * result in getCardInfo.
	 */
	static final int BOOT16 = 0x10 ,     //  Bit to set for FAT16 boot code
	BOOT32 = 0x20 ;      //  Bit to set for FAT32 boot code

	Stick ui ;                  //  Link to User Interface DIalog
	YesNoDlg yndlg ;            //  Confirmation dialog box              
	OKDlg okdlg ;               //  OK button dialog box
	CardInfo[] cix ;            //  CardInfo objects for interesting cards
	static boolean loaded = false,         //  true if engine DLL loaded
	is64bit = false ;       //  true if 64-bit Engine loaded
	static String failmsg = "" ;           //  DLL load failure message
	boolean initialised = false ;          //  true if engine initialised 
	int lastrc = 0 ;                       //  rc from last doCommand
	boolean part2 = false ;                //  true if card's second partition flag is set
	int testdrv = 0 ;                      //  drive being tested by backgnd task
	public String failmessage = "" ;       //  message saying why engine init failed
	public static Runtime rt = Runtime.getRuntime() ; // Standard Java Runtime objet

	private static Thread running = null;           //  For backgrd thread  
	private static volatile boolean threadsuspended = true; //  true while no OK wait is up
	private static boolean ended = false;           //  set true to end threads
	boolean isadmin = false ;                       //  true if user has admin authority

	//  Native call prototypes for the engine

	native int NInit() ;
	native String NDriveList() ;                          // Return string containing ABC...
	native CardInfo NCardInfo(int drive) ;
	native int NEjectCard(int drive) ;
	native int NSwitch(int drive) ;
	native int NBoot(int drive, int flags) ;
	native int NBootTest(int drive) ;
	native int NDriveTest(int drive) ;
	native int NPart2to1(int drive) ;
	native int NPart1to2(int drive, int psize) ;

	static {     //  Load the Engine DLLs

		// The 32-bit library is tried first and the 64-bit one only if that fails. A JVM can only
		// load a DLL of its own bitness, so whichever loads shows which JVM is running.
		try {                        //  Load 32-bit engine
			System.loadLibrary(ASSDLL32) ;
			loaded = true ;
		}
		catch (UnsatisfiedLinkError ule32) {}

		if (!loaded) {               //  Load 64-bit engine
			try {
				System.loadLibrary(ASSDLL64) ;
				loaded = true ;
				is64bit = true ;
			}
			catch (UnsatisfiedLinkError ule64) { 
				// failmsg is set only when both loads fail. It keeps the error for getCardInfo,
				// while setUI shows only the plain FAILMSG text.
				failmsg = FAILMSG + " - " + ule64 ;               
			}
		}
	}

	//  Entry point from SA

	@Override
	public boolean setUI(Stick ui) {
		this.ui = ui ;                  //  Save the link
		ui.addDebugMessage("engine link established") ;

		yndlg = new YesNoDlg(ui) ;      //  Create the confirmation dialog
		okdlg = new OKDlg(ui) ;         //  Create OK button dialog box

		if (!loaded) {
			ui.setFailMessage(FAILMSG) ;
			return false ;
		}     
    
		if (admin())                    //  Determine if admin permission 
		{ 
			isadmin = true ;          //  Save admin-OK flag
			ui.addLogMessage("Is an admin") ;
		} 

		if (is64bit)
		{ 
			ui.addLogMessage("Running on a 64-bit machine") ;
		} else {
			ui.addLogMessage("Running on a 32-bit machine") ;
		}
 
		ui.addLogMessage("elevated=" + ui.elevated) ;      

		// From OS version 7 on, an administrator is required. With the 64-bit engine the process
		// must also be elevated; with 32-bit, group membership alone passes. Below version 7
		// nothing is checked.
		if (ui.osversion >= 7 &&
		!(isadmin && (ui.elevated || !is64bit))) //  On 32-bit, or from runas
		{  
			ui.setFailMessage(RUNASX) ;
			return false ;  
		}      
    
		// The thread starts at once but blocks in waitThread until waitForOK resumes it.
		doInit() ;                      //  Do one-time engine initialisation
		running = new Thread(this);     //  Create backgrd thread
		running.start() ;               //  and start it waiting
		return true ;                   //  Engine set up successfully
	}

	//  Entry point from SA - runs the requested task steps

	@Override
	public boolean doTasks (CardInfo ci, String cpypath, boolean cf32, boolean cb32, int cstep) {
		boolean rv ; 
		// Cleared before the step-4 branch, so partitioning always starts with the flag false.
		part2 = false ;                      //  Not in partition 2
		// cstep picks the first step and the later steps follow: 3 formats, boots and copies; 2
		// boots and copies; 1 only copies. Step 4 runs the whole partition sequence on its own.
		if (cstep==4) return doPart(ci,cpypath) ;   //   Do partitioning op
		part2 = ci.p2 ;                      //  Save partition flag
		if (cstep==3) {                      //  Do the Format op, if set
			// cf32 and cb32 ask for FAT32, so they are inverted to give the is16 arguments.
			if (!doForm(ci, !cf32)) return false ;
			cstep = 2 ;                 //  and do Boot step
		}
		if (cstep==2) {                      //  Do the Boot op, if set
			if (!doBoot(ci, !cb32)) return false ;
			cstep = 1 ;                 //  and do Copy Step 1
		}
 
		// doCopy(ci,...) runs both copy passes on the same drive, with no switch.
		if (cstep==1 && !part2) return doCopy(ci,cpypath) ; //  Single partition - copy all files
                                                          //  Otherwise copy to both partitions
		String d = DRIVES.substring(ci.id,ci.id+1) + COLON ; //  Drive letter
		// With two partitions, the top-level files go to the partition visible now and the tree
		// goes to the other one. The second switch leaves the card as it started.
		rv = doCopy(d,true,cpypath) ;        //  Step 1, copy DISKBOOT
		// testdrv must name this card before any waitForOK, because the background thread polls
		// that drive while the OK dialog is up.
		testdrv = ci.id ;               //  Set drive for backgrd thread
		if (!rv) return false ;         
		if (!doSwitch(ci)) return false ;   //  switch partitions
		waitForOK(COPIED,CONTINUE) ;    //  Wait for OK button press
		rv = doCopy(d,false,cpypath) ;  //  Step 2, copy rest of files
		if (!rv) return false ;         
		doSwitch(ci) ;                  //  switch back
		waitForOK(COPIED,CONTINUE) ;    //  Wait for OK button press
		return true ;                   //  Return OK                
	}

	//  Do partitioning 

	public boolean doPart (CardInfo ci, String cpypath) {
		// Order: confirm, split the card, eject and wait, format and label partition 1 as FAT16,
		// write FAT16 boot code, copy the top-level files, switch, format partition 2 as FAT32,
		// label it, copy the tree, switch back.
		int rc = 0 ;
		String d = DRIVES.substring(ci.id,ci.id+1) + COLON ; //  Drive letter string
		yndlg.setInfo("Confirm Partitioning!",               //  Set dialog contents
		("You are about to format card " + d  
		+ " named " + ci.pl1),
		(" into two partitions named " + ci.newpl1 
		+ " and " + ci.newpl2),
		("Are you sure you want to continue?")) ;   
		yndlg.setVisible(true) ;        //  Display dialog, wait for YES or NO
        
		if (!ui.ynok) {                 //  If NO pressed,        
			ui.setMessage("Formatting cancelled") ;
			return false ;             //  Cancel the format 
		}      
    
		ui.setMessage("Partitioning " + d + " named " + ci.pl1 
		+ " into two partitions named " 
		+ ci.newpl1 + " and " + ci.newpl2) ;
		// Any non-zero return stops the sequence before anything is formatted.
		rc = NPart1to2(ci.id, ui.psize) ;        //  Do the partitioning via DLL
		if (rc != 0) {                          //  If it failed,
			ui.setMessage("Partitioning " + d + " rc=" + rc) ;
			return false ;                 //  Issue reason and forget it
		} 
    
		testdrv = ci.id ;               //  Set drive for backgnd thread
		doEject(ci) ;
		waitForOK(UPDATED,CONTINUE) ;
		
		// For drive E: this builds "format E: /fs:FAT  /v:BOOT /y /q", a quick FAT16 format with
		// no prompt. The LABEL command below then replaces BOOT with ci.newpl1.
		String fmt1 = FORMCMD + d 
			+ FORMFAT + FORMF16 + FORMVOL + "BOOT" + FORMYES + FORMQUICK ;
      
		ui.setMessage("Formatting " + d + " named " + ci.newpl1) ;
 
		doCommand(fmt1,null) ;                        //  Format partition 1
		if (lastrc != 0) return false ;               //  Stop if the format failed
		doCommand(LABELCMD + d + SPACE + ci.newpl1,null) ; //  and Label drive

		if (!doBoot(ci,true)) {               //  Write boot code to flash 
			ui.setMessage("Making card bootable " + "failed") ;
			return false ;             //  Fail if unsuccessful
		}
     
		if (!doCopy(d,true,cpypath)) return false ;  //  Copy 1st files                   
		// The switch result is kept so that partition 2 is formatted, labelled and filled only after
		// a switch that succeeded.
		boolean sw3ok = doSwitch(ci) ;   //  Switch to partition 2
		waitForOK(UPDATED,CONTINUE) ;             
		if (!sw3ok) return false ;       //  Partition 1 is still the one in view

		String fmt2 = FORMCMD + d 
				+ FORMFAT + FORMF32 + FORMVOL + "PHOTOS" + FORMYES + FORMQUICK ;
		ui.setMessage("Formatting " + d + " named " + ci.newpl2) ;

		doCommand(fmt2,null) ;                        //  Format partition 2
		if (lastrc != 0)                  //  If the format failed
		{ return false ;                      //  Exit, returning failure
		} else {      
			doCommand(LABELCMD + d + SPACE + ci.newpl2,null) ; //  and Label drive
		}

		if (!doCopy(d,false,cpypath)) return false ; //  Copy second files                 
		// The stored names change only after both copies succeed; an early return keeps the old
		// ones.
		ci.pl1 = ci.newpl1 ;            //  Update card label details   
		ci.pl2 = ci.newpl2 ;      
      
		doSwitch(ci) ;                  //  Switch back to partition 1      
		waitForOK(UPDATED,CONTINUE) ;             //  Wait for OK press      
		return true ;                   //  and exit - finished 
	}
 
	//  Do Format command 

	public boolean doForm (CardInfo ci, boolean is16) {   
		String d = DRIVES.substring(ci.id,ci.id+1) + COLON ;  //  Drive letter 
		yndlg.setInfo("Confirm Formatting!",              //  Confirmation dialog
		("You are about to format card " + d 
		+ " named " + ci.pl1),(""),
		("Are you sure you want to continue?")) ;   
		yndlg.setVisible(true) ;        //  Display dialog and wait for button

		if (!ui.ynok) {                 //  If NO pressed,        
			ui.setMessage("Formatting cancelled") ;      
			return false ;             //  Chicken out
		}

		ui.setMessage("Formatting " + d 
		+ (is16 ? " as FAT16" : " as FAT32")) ; 

		// The two commands differ only in file system. For FAT32 on E: this gives "format E:
		// /fs:FAT32  /v:BOOT /y /q".
		String fmt = (is16 ? FORMCMD + d + FORMFAT + FORMF16 + FORMVOL + "BOOT" 
		+ FORMYES + FORMQUICK : 
		FORMCMD + d + FORMFAT + FORMF32 + FORMVOL + "BOOT" 
		+ FORMYES + FORMQUICK) ;
     
		doCommand(fmt,null) ;                        //  Do format
		if (lastrc != 0) return false ; //  Stop if the format failed
		doCommand(LABELCMD + d + SPACE + ci.newpl1,null) ; //  Label cards by their names
		ci.pl1 = ci.newpl1 ;            //  Set new 1st partition name
		// lastrc now holds the code of the LABEL command, the last one run.
		return lastrc == 0 ;            //  Exit, returning return code
	} 
  
	//  Make card bootable
  
	public boolean doBoot (CardInfo ci, boolean is16) {            
		ui.setMessage("Making card bootable " + (is16 ? " as FAT16" : " as FAT32")) ; 

		int rc = NBoot(ci.id,(is16 ? BOOT16 : BOOT32)) ;   
		return (rc == 0) ;                 //  Exit, returning return code
	} 
  
	//  Copy menu item - does copies 
   
	public boolean doCopy (CardInfo ci, String cpypath) {
		// This drive string ends in a backslash, e.g. "E:\", while doTasks and doPart pass "E:"
		// without one.
		String d = DRIVES.substring(ci.id,ci.id+1) + COLON + SLASH ;
   
		boolean rv = doCopy(d,true,cpypath) ;          //  Do copy of DISKBOOT
		doCopy(d,false,cpypath) ;                      //  Do copy of the remaining files
		// Both passes must succeed.
		return rv && lastrc == 0 ;            //  and exit, returning result
	}
  
	//  Do COPY command
    
	public boolean doCopy (String cdrv, boolean fb, String cpydir) {

		if (fb) {  
			ui.setMessage("Copying DISKBOOT.BIN from " + cpydir + " to " + cdrv) ; 
			// Runs with cpydir as the working directory. copy does not descend into
			// subdirectories, so only the top-level files go here and the tree is left to the fb
			// false pass.
			doCommand( COPYCMD + ALLROOT + SPACE + cdrv, cpydir) ;                 //  Do copy of DISKBOOT
		
		} else {
			ui.setMessage("Copying files from " + cpydir + " to " + cdrv) ; 
			// ui.cpydir is resolved relative to cpydir. With ui.cpydir "DATA" and cdrv "E:\" this
			// runs "xcopy DATA E:\DATA /e /i /y": it includes empty subdirectories, treats the
			// target as a directory and overwrites without asking.
			doCommand( XCOPYCMD + ui.cpydir + SPACE + cdrv + ui.cpydir + XCOPYOPT, cpydir) ;    //  Do copy of the copy directory tree
		}

		return lastrc == 0 ;            //  and exit, returning result
	}

	@Override
	public void doCleanup(CardInfo ci) {  
		//  Do nothing  
	}

	@Override
	public boolean doEject (CardInfo ci) {    
		int ec = NEjectCard(ci.id) ;
		return ec==0 ;
	}

	public boolean doSwitch(CardInfo ci) {       //  Does partition switch
		// Set here as well, so the background thread polls this card during the wait below.
		testdrv = ci.id ;               //  Set drive for testing
		String d = DRIVES.substring(ci.id,ci.id+1) + COLON ;   //  String for drive

		yndlg.setInfo("Confirm Partition Switching!",  //  Confirmation dialog
		("You are about to switch partitions on card " + d),
        ("") ,
        ("Are you sure you want to continue?")) ;   
		yndlg.setVisible(true) ;        //  Display dialog and wait for button
		if (!ui.ynok) {
			ui.setMessage("Partition Switch cancelled") ;   //  No press - chicken out      
			return false ;  
		}  
    
		int swrc = NSwitch(testdrv) ;
		if (swrc==0) { 
			waitForOK(SWITCHED,CONTINUE) ;    //  Wait for OK press
			return true ;
		} else {
			return false ;
		}
	}

	//  Provide message display method for background threads

	public void displayMsg(String txt) {
		ui.setMessage(txt) ;
	}

	public void displayDebugMsg(String txt) {
		ui.addDebugMessage(txt) ;
	}
    
	public boolean doInit() {  
		// This always returns true; the NInit return code is not examined.
		NInit() ;                       //  Initialise engine
		initialised = true ;            //  Set status = OK
    
		return initialised ;
	}
	// Get the USB details
	@Override
	public CardInfo[] getCardInfo() {

		// This returns null, never an empty array, both when no engine is loaded and when no drive
		// qualifies.
		if (!loaded) { 
			ui.setMessage(failmsg) ;
			return null ;
		}
		ui.setMessage("Scanning for suitable cards (" + ui.testssize + " or less) ... "
		+ " - please wait ...") ;
    
		// Each letter maps to its index in DRIVES; for "DFH", D gives 3. That index is the drive
		// number the native calls take.
		String drl = NDriveList() ;     //  Ask Engine to list drive letters
		int nd = drl.length() ;         //  and return as string like "DFH" etc

		ui.addDebugMessage("Drives: " + drl) ;

		// j never exceeds i, so ci[j] stays in bounds. A rejected drive leaves j unchanged, and
		// the next drive overwrites its slot.
		CardInfo[] ci = new CardInfo[nd] ; //  Create workspace for CardInfo list
		int j = 0 ;                     //  j = count of target cards found
		for (int i=0;i<nd;i++) {        //  For each drive letter...
			String dr = drl.substring(i, i+1) ;           //  Get drive letter for this card
			int drx = DRIVES.indexOf(dr) ;                //  and index in DRIVES string
			ci[j] = NCardInfo(drx) ;                      //  Create CardInfo and fill it in      
            
			if (ci[j].si > ui.testisize) {                //  Reject large disks            
				ui.addLogMessage("Skipping " + dr 
				+ " - too big - size = " + (ci[j].si/1000) + "GB") ; 
			} else {
				// A negative size keeps the drive in the list, with "????" as its size text.
				if (ci[j].si < 0) {                         //  Check for card not found OK 
					ci[j].ss = "????" ;                       //  and set "unknown" size message
				} else if (ui.maybeHardDisk(ci[j].si)) {
					ui.addLogMessage("Skipping " + dr         //  Reject probable hard disks
					+ " - probable hard disk (size in Gb not a power of 2) " 
					+ (ci[j].si/1000) + "GB") ; 
				continue ;                    //  Now skip this drive & check next
				} else {                                    //  If size info OK
					ci[j].ss = ui.getSize2(ci[j].si*1000) ;       //  Set up size in Mb or Gb
				}                                           //   
				int flags = NBootTest(drx) ;              //  Check volume boot codes
				// bt is true only when the boot bit matches the format: FAT12 or FAT16 with BOOT16,
				// or FAT32 with BOOT32. Any other fmt1 gives false.
				ci[j].bt = ((((ci[j].fmt1==CardInfo.ISFAT12 || ci[j].fmt1==CardInfo.ISFAT16) && (flags & BOOT16) == BOOT16)
				|| (ci[j].fmt1==CardInfo.ISFAT32 && (flags & BOOT32) == BOOT32))) ; 

				j++ ;      
			}            
		}       

		if (j == 0) return null ;
		cix = new CardInfo[j] ;               
		for (int i=0;i<j;i++) {
			cix[i] = ci[i] ;
		}
		return cix ;                                 //  Return the list
	}

	public String getDriveList() {         //  Return list of all drives
		return NDriveList() ;
	}

	public CardInfo makeCI (            //  Create CardInfo object
			int id,String ss,int si,boolean rw,boolean bt,boolean p2,
			int fmt1,int fmt2,String pl1,String pl2,int p1size,int p2size) {
			return new CardInfo(id,ss,si,rw,bt,p2,fmt1,fmt2,pl1,pl2,p1size,p2size) ;
	}

	@Override
	public String getDString(int dx) {     //  Get "Drive X:" string
		// For dx 3 this gives "Drive D:"; dx must be 0 to 25.
		return DSTRING + " " + DRIVES.substring(dx,dx+1) + COLON ; 
	}

	boolean admin () {                     //  Determine if have admin authority
		// Returns true on the first group SID equal to ADMIN, and false if the user is in no such
		// group.
		NTSystem nts = new NTSystem() ;
		String gid[] = nts.getGroupIDs() ;     
		for (int i=0;i<gid.length;i++) {
			if (ADMIN.equals(gid[i])) {
				return true ;
			}
		} 
		return false ;
	}                       //  end admin()
  
	//   Display waiting message - wait for OK button press

	public void waitForOK (                //  Waits for OK button press
			String msg1,String msg2) { 
			okdlg.setInfo("Waiting",msg1,msg2) ;     //  Set up contents and display dialog box
			// This must happen before the dialog is shown, because the background thread can close
			// the dialog itself: it disposes okdlg once NDriveTest reports a change on testdrv.
			resumeThread() ;                //  Restart backgrd thread
			okdlg.setVisible(true) ;        //  Display OK msg + OK button
			                                // Back here if OK pressed or dialog closed
			threadsuspended = true ;        //  Wait over - backgrd thread stops polling
	}

	public void doSleep(int ms) {          //  Sleep routine 
		try{ Thread.sleep(ms) ;  
				} catch (Exception e) { }  //  End try

	}        //  End sleep()         


	//  DriveTest Processor - does continuous test of current drive
    
	@Override
	public void run() {
		// Each cycle blocks until resumed, polls testdrv every 250 ms while NDriveTest returns 0
		// and the wait is not over, then disposes the OK dialog and blocks again.
		while (!ended) {                      // Until end flag set              
			waitThread() ;                      // Wait until resumed by waitForOK
			int status = 0;
			while (status==0 && !threadsuspended) { // Until status change detected or OK pressed
				status = NDriveTest(testdrv) ;    // Check the drive readiness 
				doSleep(250) ;                    // Wait 250 ms & do loop again (boring ...) 
			}
			okdlg.dispose() ;                    // Close the OK dialog
		}         // end while                              
	}  
 
	public synchronized void resumeThread() {  // Restart when param changes
		// notify needs the monitor of this, hence synchronized. The flag is cleared first so the
		// woken waiter leaves its loop.
		threadsuspended = false ;
		notify() ;
	} 

	public void waitThread() {               // Suspend the thread when waiting
		// waitForOK sets the flag once its dialog has closed, so a resume that comes before wait()
		// starts is still seen, because the loop tests the flag first.
		try {
		Thread.sleep(10) ;                      // For delay synchronisation
		synchronized (this) {
		// The loop re-tests the flag, so a spurious wake-up goes back to waiting.
		while (threadsuspended) {
		wait();
		}
		}
		} catch (InterruptedException e) {
		// An interrupt ends the wait early, and run goes straight on to polling.
		System.out.println("Error " + e + " in waitThread") ;
		}
	} 

	//   Do the OS command in the cmdt String

	public String doCommand(String cmdt, String wdir) {  

		// Going through cmd /c lets shell built-ins such as copy run.
		String[] cmd = {CMD, COPT, cmdt} ;  //   1st = exec, 2nd = win option, 3rd = command string
		String cmdres = "" ;                 //   command result string
		int nlines = 0 ;                     //  number of lines of response
		int rc = 0 ;                         //  rc = return code doCommand
      
		try {         
			File wd = wdir==null ? null : new File(wdir) ; //  Req'd dir or current dir
			Process p = rt.exec(cmd,null,wd) ;            //  Set up Process with given command

			InputStream stdis = p.getInputStream() ;      //  Set up to read command result
			InputStreamReader stdir = new InputStreamReader(stdis) ;
			BufferedReader stdbr = new BufferedReader(stdir) ;

			InputStream stdie = p.getErrorStream() ;      //  Set up to read error from the cmd
			InputStreamReader stdier = new InputStreamReader(stdie) ;
			BufferedReader stdebr = new BufferedReader(stdier) ;

			String line = null ;            //  Create workspaces for lines
			String errline = null ;
			// Lines are joined with CRLF, with none after the last: "a" and "b" give "a\r\nb".
			while ( (line = stdbr.readLine()) != null) {    //  Read regular response next line
				cmdres += (nlines>0 ? CRLF : "") + line ;            //  and save for return
				nlines++ ; 
			}
			if (cmdres=="") {                            //  Nothing in normal output?
				cmdres = ERROR ;      
				// Standard error is read only when standard output gave nothing. The result is
				// then "!Error " with a CRLF and one error line per read.
				while ( (errline = stdebr.readLine()) != null) {  //  Read error output 
					cmdres += CRLF + errline ;                     //  for return 
				}
				if (cmdres.equals(ERROR)) cmdres = "" ;    //  In case nothing there as well  
			}

			// lastrc is set only after the process ends. Callers test lastrc, not the returned
			// text.
			rc = p.waitFor() ;               //  Check return code from command
			stdbr.close() ;                  //  and release the command's streams
			stdebr.close() ;
			p.getOutputStream().close() ;
			lastrc = rc ;                   //  and set it as last return code              
			ui.addDebugMessage("Command '" + cmdt + "' issued") ;     
			ui.addDebugMessage("   return code was " + rc) ;      
			ui.addDebugMessage("Output: '" + cmdres + "'") ;

		} catch (Exception e) {
			// -1 marks a command that could not be started or read. The return is "!Error " plus
			// the exception text and CRLF.
			lastrc = -1 ;                   //  Set return code for last command
			ui.addDebugMessage("Command '" + cmdt + "' = failed - " + e) ;
			return ERROR + e + CRLF ;   //  Error = exception string + end of line
		}                                   

		return cmdres ;                   //  Return result string
	}           //  end doCommand

}                                          //  End of class definition
