/*
 * Reads an XML panel description tag by tag and builds a ParameterPanel from it. parsePanel keeps
 * one working list per nesting level, for tabs, groups, items and choices. When an enclosing
 * element closes, the contents of the list below it move into a new container. Initial values come
 * from the given Properties when they hold a non-empty value for the item's key, otherwise from
 * the element's Value or Selected attribute. Items and groups outside any Tab form an untitled
 * root tab shown together with the tabs.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.io.formats.XmlImport;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.Environment;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Creates a ParameterPanel from an XML description of tabs, groups and parameter items.
 */
public class ParameterPanelCreator extends XmlImport {
    
    /**
     * Tooltip for Precision items that have no Tooltip attribute.
     */
    private static String defaultPrecisionTooltip = "setting the number of decimal places with which the result value is given";
    
    /**
     * Creates a <code>ParameterPanel</code> from the XML description.
     * @param pluginname The plugin name.
     * @param parent the parent component
     * @param inp The <code>InputStream</code> to read the data from.
     * @param properties parameter settings that will be used as initial values for the components.
     * @return The panel
     * @throws PluginException on IO error
     */
    public ParameterPanelHandler createPanel(String pluginname, Component parent, PositionedInputStream inp, Properties properties) throws PluginException {
        // Any IOException from reading, including the malformed-element errors raised by
        // parsePanel, reaches the caller wrapped in a PluginException. The stream is closed after
        // a successful parse.
        try {
            initImport(inp);
            ParameterPanel panel = parsePanel(pluginname, parent, properties);
            inp.close();
            return panel;
        } catch (IOException exc) {
            throw new PluginException(exc);
        }
    }
    
    /**
     * Most branches use the same test. The open part runs for an opening or single tag, and the
     * close part runs whenever the tag is closing, so a single tag that also counts as closing is
     * built and stored in one step. The tab, group, item and selection references are non-null
     * only between their element's opening and closing tags.
     */
    private ParameterPanel parsePanel(String pluginname, Component parent, Properties properties) throws IOException {
        
        String tag = null;
        
        // store all tabs here
        ArrayList tabs = new ArrayList();
        // store all groups from a tab here
        ArrayList groups = new ArrayList();
        // store all items from a group here
        ArrayList items = new ArrayList();
        // store all choice from a selection here
        ArrayList choices = new ArrayList();
        
        ParameterTab root = null;
        ParameterTab tab = null;
        ParameterGroup group = null;
        ParameterItem item = null;
        // selection
        SingleSelectionItem seli = null;
        MultipleSelectionItem mseli = null;
        RadioButtonGroupItem radioItem = null;
        // last choice marked as selected by default
        Choice choice = null;
        String key = null;
        
        while ((tag = readNextTag(null)) != null) {
            if (tag.equals("Tab")) { // TAB element
                if (!isTagClosing() || isTagSingle()) { // open
                    String title = getTagProperty("Title");
                    String tooltip = getTagProperty("Tooltip");
                    tab = new ParameterTab(title, tooltip);
                }
                if (isTagClosing()) {
                    // Items written directly inside a tab, outside any Group, go into an untitled
                    // group placed after the tab's groups.
                    if (!items.isEmpty()) {
                        group = new ParameterGroup(null, null);
                        group.setItems(new ParameterItem[items.size()]);
                        items.toArray(group.getItems());
                        items.clear();
                        groups.add(group);
                    }
                    tab.setGroups(new ParameterGroup[groups.size()]);
                    groups.toArray(tab.getGroups());
                    groups.clear();
                    tabs.add(tab);
                    tab = null;
                }
            }
            else if (tag.equals("Group")) { // GROUP element
                if (!isTagClosing() || isTagSingle()) { // open
                    String title = getTagProperty("Title");
                    // A missing title becomes an empty string instead of null.
                    if (title == null){
                        title = "";
                    }
                    String tooltip = getTagProperty("Tooltip");
                    group = new ParameterGroup(title, tooltip);
                }
                if (isTagClosing()) {
                    group.setItems(new ParameterItem[items.size()]);
                    items.toArray(group.getItems());
                    items.clear();
                    groups.add(group);
                    group = null;
                }
            }
            else if (tag.equals("Text")) { // TEXT element - open close
                if (!isTagClosing() || isTagSingle()) { // open
                    key = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + tag);
                    }
                    
                    String label = getTagProperty("Label");
                    String def = getTagProperty("Value");
                    String tooltip = getTagProperty("Tooltip");
                    
                    // use provided parameters
                    String value = resolveValue( key, properties, def );
                    
                    // Both the resolved value and the plain attribute default are passed to the
                    // item.
                    item = new TextItem(key, label, tooltip, value, def);
                    applyIndent(item);
                }
                if (isTagClosing()) {
                    items.add(item);
                    item = null;
                }
            }
            else if (tag.equals("Boolean")) { // BOOLEAN element
                if (!isTagClosing() || isTagSingle()) { // open
                    key = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + tag);
                    }
                    String label = getTagProperty("Label");
                    String def = getTagProperty("Value");
                    String tooltip = getTagProperty("Tooltip");
                    
                    // use provided parameters
                    boolean value = "true".equalsIgnoreCase(resolveValue(key, properties, def));
                    // The resolved value and the default count as true only for the text "true" in
                    // any letter case, so a missing or other value gives false.
                    boolean bdef = "true".equalsIgnoreCase( def );

                    item = new BooleanItem(key, label, tooltip, value, bdef );
                    applyIndent( item );
                    
                    // The item with key mspace is enabled only when Environment.isMSpaceEnabled()
                    // returns true.
                    if( key.equals( "mspace" )) {
                    	item.setEnabled( Environment.isMSpaceEnabled() );
                    }
                }
                if (isTagClosing()) {
                    items.add(item);
                    item = null;
                }
            }
            else if (tag.equals("Label")) { // LABEL element
                if (!isTagClosing() || isTagSingle()) { // open
                    String text = getTagProperty("Text");
                    if (text == null) {
                        throw new IOException("Text attribute is mandatory for element: " + tag);
                    }
                    String tooltip = getTagProperty("Tooltip");
                    item = new LabelItem(text, tooltip );
                    applyIndent( item );
                }
                if (isTagClosing()) {
                    items.add(item);
                    item = null;
                }
            }
            
            else if (tag.equals("Separator")) { // SEPARATOR element
                if (!isTagClosing() || isTagSingle()) { // open
                    // A separator takes no attribute besides Indent.
                    item = new SeparatorItem();
                    applyIndent( item );
                }
                if (isTagClosing()) {
                    items.add(item);
                    item = null;
                }
            }
            else if (tag.equals("Number")) { // NUMBER element
                if (!isTagClosing() || isTagSingle()) { // open
                    key = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + tag);
                    }
                    String label = getTagProperty("Label");
                    // Type "int" or "integer", in any letter case, makes an integer field; any
                    // other or missing Type gives a real one.
                    int type = "int".equalsIgnoreCase(getTagProperty("Type")) || "integer".equalsIgnoreCase(getTagProperty("Type")) ?
                        NumberItem.TYPE_INTEGER : NumberItem.TYPE_DOUBLE;
                    String range = getTagProperty("Range");
                    String def = getTagProperty("Value");
                    String tooltip = getTagProperty("Tooltip");
                    
                    // provided value
                    String value = resolveValue(key, properties, def); 
                    
                    item = new NumberItem(key, type, label, tooltip, value, range, def);
                    applyIndent( item );
                }
                if (isTagClosing()) {
                    items.add(item);
                    item = null;
                }
            }
            else if (tag.equals("Precision")) { // PRECISION element
                if (!isTagClosing() || isTagSingle()) { // open
                    key = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + tag);
                    }
                    String label = getTagProperty("Label");
                    String def = getTagProperty("Value");
                    String tooltip = getTagProperty("Tooltip");
                    
                    // use provided parameters
                    String value = resolveValue( key, properties, def);
                    
                    // Falls back to defaultPrecisionTooltip when no Tooltip attribute is given.
                    item = new PrecisionItem( key, label, tooltip != null ? tooltip : defaultPrecisionTooltip, value, def );
                    applyIndent( item );
                }
                if (isTagClosing()) {
                    items.add(item);
                    item = null;
                }
            }
            else if (tag.equals("ColorPalette")) { // PALETTE element
                if (!isTagClosing() || isTagSingle()) { // open
                    key = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + tag);
                    }
                    String label = getTagProperty("Label");
                    String def = getTagProperty("Value");
                    
                    // use provided parameters
                    String value = resolveValue( key, properties, def );
             
                    item = new ColorPaletteItem(key, label, value, def);
                    applyIndent( item );
                    
                    // The palette with key mspacePalette is enabled only when
                    // Environment.isMSpaceEnabled() returns true.
                    if( key.equals( "mspacePalette" )) {
                    	item.setEnabled( Environment.isMSpaceEnabled() );
                    }
                }
                if (isTagClosing()) {
                    items.add(item);
                    item = null;
                }
            }
            else if (tag.equals("SingleSelection")) { // SELECTION element
                // A single SingleSelection tag has no Choice children, so it must name a
                // ChoiceListReaderJavaMethod, and it is stored at once.
                if (isTagSingle()) { // open
                    String method = getTagProperty("ChoiceListReaderJavaMethod");
                    if (method!=null) {
                        key = getTagProperty("Key");
                        if (key == null) {
                            throw new IOException("Key attribute is mandatory for element: " + tag);
                        }
                        String label = getTagProperty("Label");
                        String tooltip = getTagProperty("Tooltip");
                        
                        item = seli = new SingleSelectionItem(key, label, tooltip, method);
                        applyIndent( item );
                        items.add(seli);
                        seli = null;                        
                    } else {
                        throw new IOException("Selection element should have Item subnodes: " + tag);
                    }                    
                } else if (!isTagClosing()) {
                    // An opening tag takes its choices from the named method if there is one,
                    // otherwise from the Choice children that follow.
                    key = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + tag);
                    }

                    String label = getTagProperty("Label");
                    String tooltip = getTagProperty("Tooltip");
                    String method = getTagProperty("ChoiceListReaderJavaMethod");
                    if (method != null) {
                        item = seli = new SingleSelectionItem(key, label, tooltip, method);
                    } else {
                        // select
                        item = seli = new SingleSelectionItem(key, label, tooltip);                    
                    }
                    applyIndent( item );
                } else { // closing
                    // Collected Choice children are applied only when the item has no choices yet.
                    if (seli.getChoices() == null) { // not set already, via method
                        seli.setChoices( (Choice[]) choices.toArray(new Choice[choices.size()]) );
                        choices.clear();
                    }
                    items.add(seli);
                    seli = null;
                }
            } else if (tag.equals("MultipleSelection")) { // MULTIPLE SELECTION element
                // A MultipleSelection needs Choice children, so a single tag is rejected.
                if (isTagSingle()) { // open
                    throw new IOException("Selection element should have Item subnodes: " + tag);
                }
                if (isTagClosing()) {
                    Choice[] c = new Choice[choices.size()];
                    choices.toArray(c);
                    mseli.setChoices(c);
                    choices.clear();
                    items.add(mseli);
                    mseli = null;
                } else { // open
                    key = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + tag);
                    }
                    String label = getTagProperty("Label");
                    String tooltip = getTagProperty("Tooltip");
                    item = mseli = new MultipleSelectionItem(key, label, tooltip);
                    applyIndent( item );
                    
                    // Verify="false" makes the selection not required; any other or missing value
                    // leaves the item's own setting.
                    if( "false".equalsIgnoreCase( getTagProperty("Verify") )) {
                        mseli.setRequired( false );
                    }
                }
            } else if (tag.equals("RadioButtonGroup")) { // RADIO BUTTON element
                if (isTagSingle()) { // open
                    throw new IOException("Selection element should have Item subnodes: " + tag);
                }
                if (isTagClosing()) {
                    Choice[] c = new Choice[choices.size()];
                    choices.toArray(c);
                    
                    // if nothing is selected, select the choice marked as default
                    Choice selectedChoice = null;
                    // Finds the first choice already selected by the properties or by its Selected
                    // attribute.
                    for( int i = 0; i < c.length; i++) {
                        if( c[i].isSelected() ) {
                            selectedChoice = c[i];
                            break;
                        }       
                    }
                    
                    // When nothing is selected, the last choice of this group marked
                    // Selected="true" is selected, else the first choice.
                    if( selectedChoice == null ) {
                        (choice != null ? choice : c[0]).setSelected( true );
                    }
                    
                    radioItem.createButtons( c );
                    choices.clear();
                    items.add(radioItem);
                    radioItem = null;
                } else { // open
                    key = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: " + tag);
                    }
                    // The group's caption comes from the Title attribute.
                    String label = getTagProperty("Title");
                    item = radioItem = new RadioButtonGroupItem(key, label);
                    choice = null;
                    applyIndent( item );
                }
            } else if (tag.equals("Choice")) { // ITEM element
                // A Choice must be a single tag with Value and Text attributes.
                if (!isTagSingle()) {
                    throw new IOException("Item element should not have subnodes: " + tag);
                }
                
                String value = getTagProperty("Value");
                if (value == null) {
                    throw new IOException("Value attribute is mandatory for element: " + tag);
                }
                String text = getTagProperty("Text");
                if (text == null) {
                    throw new IOException("Text attribute is mandatory for element: " + tag);
                }
                String tooltip = getTagProperty("Tooltip");
                
                // selected if default is set or provided from outside in properties
                String skey = seli!=null ? seli.key : (mseli!=null ? mseli.key : radioItem.key );
                
                boolean def = "true".equalsIgnoreCase(getTagProperty("Selected"));
                // The choice is looked up under the key of the open single selection, else of the
                // multiple selection, else of the radio group. Selected="true" makes the choice's
                // own value the fallback, so without properties such a choice is selected and one
                // without the attribute is not.
                boolean sel = isChoiceSelected( skey, value, properties, def ? value : null );

                Choice newChoice = new Choice(value, text, tooltip, sel, def);
                choices.add(newChoice);
                // Records the choice as the default for the radio group fallback.
                if (def) {
                    choice = newChoice;
                }
            } else if (tag.equals("Dependencies")) {
            } else if (tag.equals("Item")) {
                // Each Item under Dependencies ties the current item to another item's key and a
                // range; Key and Range are mandatory.
                if (!isTagSingle()) {
                    throw new IOException("Item element should not have subnodes: " + tag);
                }
                
                String key1 = getTagProperty("Key");
                if (key1 == null) {
                    throw new IOException("Key attribute is mandatory for element: " + tag);
                }
                String range = getTagProperty("Range");
                if (range == null) {
                    throw new IOException("Range attribute is mandatory for element: " + tag);
                }
                // Simple item elements clear item when they close, so dependency entries must be
                // nested inside the element they belong to.
                if (item == null) {
                    throw new IOException("Dependency items should be subnodes of item elements: " + tag);
                }
                item.setDependency(key1, range);
            }
        }
        
        // Items outside any group or tab become an untitled group, and they and any groups outside
        // a tab form an untitled root tab.
        if (!items.isEmpty()) {
            group = new ParameterGroup(null, null);
            group.setItems(new ParameterItem[items.size()]);
            items.toArray(group.getItems());
            groups.add(group);
        }
        if (!groups.isEmpty()) {
            root = new ParameterTab(null, null);
            root.setGroups(new ParameterGroup[groups.size()]);
            groups.toArray(root.getGroups());
        }
        ParameterTab[] t = null;
        if (!tabs.isEmpty()) {
            t = new ParameterTab[tabs.size()];
            tabs.toArray(t);
        }
        
        // ParameterPanel shows root below the tabbed pane when both exist, and either one alone
        // otherwise.
        return new ParameterPanel(root, t);        
    }
    
    /**
     * Reads the Indent attribute of the tag being parsed, so it must be called while that tag is
     * current. A non-numeric value makes Integer.valueOf throw NumberFormatException, which is not
     * an IOException.
     */
    private void applyIndent(ParameterItem pi) {
        String s = getTagProperty("Indent");
        if (s != null) {
            pi.setIndentation(Integer.valueOf(s));
        }
    }
    /**
     * Resolves the value for the given key from the properties, or returns the other value if no value is set.
     * @param key the key
     * @param properties provided parameters
     * @param otherValue value used if the properties give none
     */
    private static String resolveValue( String key, Properties properties, String otherValue ) {
        // Without properties the fallback is used. With properties, a missing or empty entry also
        // falls back: {k=""} gives otherValue, {k="5"} gives "5".
        String value = otherValue;
        
        // use provided parameters
        if( properties != null ) {
            value = properties.getProperty( key );
            if( value == null || value.length() == 0 ) {
                value = otherValue;
            }
        }
        return value;        
    }
    
    /**
     * Resolves the value stored under key, using def when none is stored, and checks whether val
     * is that value or one item of it as a comma-separated list.
     */
    private static boolean isChoiceSelected( String key, String val, Properties properties, String def ) {
    	String sval = resolveValue( key, properties, def );
        if (sval == null) {
            return false;
        }
        if (sval.equals(val)) {
            return true;
        }
        
        // the resolved value may be a comma separated list
        char sep = ',';
        // For a stored value "a,b" the search text is ",a,b,", so val "b" matches through ",b,"
        // while "c" does not.
        String pval = sep + sval + sep;
        return pval.indexOf(sep + val + sep) != -1;
    }
}
