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

//
//   Yes-No Dialog = used for confirmation dialog boxes etc
//
 
class YesNoDlg extends Dialog implements ActionListener {
 
  /**
   * This is a modal confirmation box with three text lines and YES/NO buttons. The answer goes to
   * the owning Stick rather than being returned.
   */
  static final String YES = "YES" ,              //  YES button text
   NO = "NO" ,                   //  NO button text
   TITLE = "Confirm" ;           //  default title if not set 
   
  Button yb ,       // Yes, No buttons
   nb ;
  Stick owner ;     // Owner window object  
  Label ldi1 ,      // Labels for display lines
   ldi2 ,
   ldi3 ;
  
  public static final long serialVersionUID = 2 ;
  
  //   Constructor  
  
  public YesNoDlg (Stick ui) {
    
    // true makes the dialog modal, so the caller's setVisible(true) blocks until a button disposes
    // it. That is why WEngine can read ui.ynok right after.
    super( ui,TITLE,true) ;
    owner = ui ;
    setFont(new Font("SansSerif",Font.BOLD,12)) ;  
    setBackground(Color.lightGray) ; 
    
    yb = new Button(YES) ;
    nb = new Button(NO) ;
    
    GridBagLayout layout = new GridBagLayout() ;      //  grid bag layout for the dialog
    setLayout(layout) ;
    GridBagConstraints grid = new GridBagConstraints() ;
    grid.insets = new Insets(10,4,10,4) ;
    grid.anchor = GridBagConstraints.CENTER ;
    grid.fill = GridBagConstraints.HORIZONTAL ;
    grid.gridheight = 1 ;
    // The message lines span four columns, reaching across both button columns below.
    grid.gridwidth = 4 ; 
    grid.weightx = 4 ;
    grid.fill = GridBagConstraints.HORIZONTAL ;
    
    grid.gridx = 1 ; grid.gridy = 1 ;     //  First row of message     
    // A Label's preferred width comes from its initial text, so these spaces give lines 1 and 3 a
    // starting width.
    ldi1 = new Label("                                         ") ;
    layout.setConstraints(ldi1,grid) ;
    add(ldi1) ;    

    grid.gridx = 1 ; grid.gridy = 2 ;     //  Second row of message         
    ldi2 = new Label("") ;
    layout.setConstraints(ldi2,grid) ;
    add(ldi2) ;    
    
    grid.gridx = 1 ; grid.gridy = 3 ;     //  3rd row of message           
    ldi3 = new Label("                                               ") ;
    layout.setConstraints(ldi3,grid) ;
    add(ldi3) ;    
    
    // Row 4 stays empty. Each button sits in one cell of row 5, at its natural size.
    grid.weightx = 1 ;
    grid.gridwidth = 1 ;       
    grid.gridx = 2 ; grid.gridy = 5 ;  //  YES button at 2 wide x 
    grid.fill = GridBagConstraints.NONE ;           //  5 high
    layout.setConstraints(yb,grid) ;
    add(yb) ;
    yb.addActionListener(this) ; 
    
    grid.gridx = 3 ; grid.gridy = 5 ;  //  NO button at 3 wide x 
    layout.setConstraints(nb,grid) ;      //  5 high
    add(nb) ;    
    nb.addActionListener(this) ;
  
    setSize(500,200) ;                  //  Position dialog box - width x height
    setLocation(150,150) ;   

  }     // end of constructor
  
//   Set configuration details into window
  
 public void setInfo (String title,String ldi1txt,String ldi2txt,String ldi3txt) {
    
   // Every call sets all four texts; pass "" to blank a line.
   this.setTitle(title) ;
   this.ldi1.setText(ldi1txt) ;
   this.ldi2.setText(ldi2txt) ;
   this.ldi3.setText(ldi3txt) ;    
    
 }     //  end setInfo()
  
  
//     Button press handler
  
  @Override
  public void actionPerformed (ActionEvent e) {
 
    Object b = e.getSource() ;          //   get button press details
   
    if (b == yb) {                      //   YES case?
      
      // The result goes to the owner before dispose, so it is in place when the caller's blocked
      // setVisible returns.
      owner.YNOK(true) ;              //   Set result into Stick class  
      this.dispose() ;                //   and close the dialog
      return ;        
    }

    else if (b == nb) {                 //   NO case?
      
      owner.YNOK(false) ; 
      this.dispose() ;                //   set No and do as above
      return ;
    }
   
  }      //  end actionPerformed()
 
}
