/**
 * Card operations, given the Stick GUI through setUI.
 */
public interface SAEngine {

	boolean setUI(Stick stick); // stick is the GUI information device

	String getDString(int md_id);

	CardInfo[] getCardInfo();     // get the ready card list

	boolean doTasks (CardInfo triple, String prefix, boolean modeXfrm, boolean modeParts, int rule);

	void doCleanup(CardInfo ciV);

	boolean doEject(CardInfo ciV);
	}
