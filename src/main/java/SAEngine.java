/**
 * Card operations, given the Stick GUI through setUI.
 */
public interface SAEngine {

	boolean setUI(Stick stick); // stick is the GUI information device

	String getDString(int id);

	CardInfo[] getCardInfo();     // get the ready card list

	boolean doTasks (CardInfo ci, String source, boolean fat32form, boolean fat32boot, int step);

	void doCleanup(CardInfo ci);

	boolean doEject(CardInfo ci);
	}
