/*
 * A labelled text-entry parameter: the constructor builds a label and an eight-column text field,
 * each edit to the field's document calls notifyListeners, and save, reload and restoreDefault
 * copy text between the field and the stored text or default value.
 */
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

TextItem(String key, String label, String tooltip, String text, String defval){
  super(key);
  this.label=label;
  this.tooltip=tooltip;
  this.text = text;
  this.defval = defval;
  JLabel l= new JLabel(label);
  l.setToolTipText(getToolTipText());
  // The text field has to be created here, before components is built, because the array takes it.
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
  // Only save updates text, so reload discards any edits made since the last save.
  text = textfield.getText();
}

public void reload(){
  textfield.setText(text);
}
public void restoreDefault(){
  textfield.setText(defval);
}


}
