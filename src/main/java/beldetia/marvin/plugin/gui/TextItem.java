package beldetia.marvin.plugin.gui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextItem extends ParameterItem{
  protected String label = null;
  protected JTextField textfield = null;
  protected String text = null;
  protected String defval = null;

TextItem(String name, String t, String tl, String tx, String defval){
  super(name);
  label=t;
  tooltip=tl;
  text = tx;
  this.defval = defval;
  JLabel l= new JLabel(t);
  l.setToolTipText(getToolTipText());
  setTextField(text);
  components = new Component[]{l,textfield};
}


protected void setTextField(String text){
  if (text!=null)
    textfield=new JTextField(text,8);
  else
    textfield=new JTextField(8);
  textfield.getDocument().addDocumentListener(new DocumentListener(){
       public void changedUpdate(DocumentEvent e){
	 notifyListeners();
       }
       public void insertUpdate(DocumentEvent e){
	 notifyListeners();
       }
       public void removeUpdate(DocumentEvent e){
	 notifyListeners();
       }
    }
 );
}

public String getValue(){
  return textfield.getText();
}

public void save(){
  text = textfield.getText();
}

public void reload(){
  textfield.setText(text);
}
public void restoreDefault(){
  textfield.setText(defval);
}


}
