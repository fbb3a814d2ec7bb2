/*
 * Modal confirmation dialog owned by a Stick window that shows a title and two text lines and
 * closes when OK is pressed. Callers fill it through setInfo before showing it. The two labels sit
 * stacked above the button in a GridBag layout.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OKDlg extends Dialog implements ActionListener {
	static final String TITLE = "Confirm";

	Stick owner;

	Label ldi1;
	Label ldi2;

	public static final long serialVersionUID = 2L;

	public OKDlg(Stick owner) {
		super(owner, TITLE, true);   // modal

		this.owner = owner;

		setFont(new Font("SansSerif", Font.BOLD, 12));
		setBackground(Color.lightGray);

		GridBagLayout gridbag = new GridBagLayout();
		setLayout(gridbag);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(10, 2, 10, 2);
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridheight = 1;

		// layout info label lines #1,2

		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		// The space-filled text gives the label a wide initial preferred size, so longer messages
		// set later still fit.
		ldi1 = new Label("                                                     ");
		gridbag.setConstraints(ldi1, c);
		add(ldi1);

		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 1;
		ldi2 = new Label("                                                     ");
		gridbag.setConstraints(ldi2, c);
		add(ldi2);

		c.gridy = 3;
		// NONE keeps the button at its natural width instead of stretching across the row like the
		// labels.
		c.fill = GridBagConstraints.NONE;
		Button ok = new Button("OK");
		gridbag.setConstraints(ok, c);
		add(ok);
		ok.addActionListener(this);

		setSize(500, 200);
		setLocation(150, 150);
	}

	public void actionPerformed(ActionEvent ae) {
		dismiss();
	}

	/**
	 * s1 becomes the window title, and s2 and s3 become the two lines.
	 */
	public void setInfo(String s1, String s2, String s3) {
		setTitle(s1);
        ldi1.setText(s2);
        ldi2.setText(s3);
	}

	public void dismiss() {
		// dispose hides and releases the dialog, which ends the modal wait in the code that showed
		// it.
		dispose();
	}

}
