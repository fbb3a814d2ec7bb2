/*
 * A non-modal log window owned by the given window: a text area spanning three grid columns sits
 * above one button in the middle column. Callers append lines with addLogMessage and read
 * everything back with getLogText; pressing the button disposes the dialog.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class StickLog extends Dialog implements ActionListener
{
  static final String TITLE = "STICK Log";
  static final String HIDE = "Hide Window";
  static final String CRLF = "\r\n";

  Stick ui;
  Button hide;
  TextArea log;

  public StickLog(Stick ui)
  {
    // Passing false makes the dialog non-modal, so its owner keeps taking input while the log is
    // open.
    super(ui, false);
    this.ui = ui;

    setFont(new Font("SansSerif", Font.PLAIN, 12));

    setTitle(TITLE);
    setBackground(Color.lightGray);

    GridBagLayout layout = new GridBagLayout();
    this.setLayout(layout);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = new Insets(4, 1, 4, 1);

    // create log area
    log = new TextArea(15, 55);
    constraints.weightx = 3.0;
    constraints.gridwidth = 3;
    constraints.fill = GridBagConstraints.BOTH;
    // Weighty 10 against the button's 1 gives most extra height to the text area when the dialog
    // is resized.
    constraints.weighty = 10.0;
    constraints.gridx = 0;
    constraints.gridy = 0;
    layout.setConstraints(log, constraints);
    this.add(log);

    // create hide button
    hide = new Button(HIDE);
    constraints.weightx = 1.0;
    constraints.gridwidth = 1;
    constraints.fill = GridBagConstraints.NONE;
    constraints.weighty = 1.0;
    constraints.gridx = 1;
    constraints.gridy = 1;
    layout.setConstraints(hide, constraints);
    this.add(hide);
    hide.addActionListener(this);

    setSize(550, 300);
    setLocation(150, 150);
  }

  public String getLogText()
  {
    return log.getText();
  }

  public void addLogMessage(String message)
  {
    // The separator goes before each message, so the first message appended to an empty area
    // follows a blank first line.
    log.append(CRLF + message);
  }

  public void actionPerformed(ActionEvent evt)
  {
    if (evt.getSource() == hide)
      dispose();
  }
}
