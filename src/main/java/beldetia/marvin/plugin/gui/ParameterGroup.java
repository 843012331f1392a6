/*
 * A named group of parameter items with an optional description. The items array is kept as given
 * and returned as is.
 */
package beldetia.marvin.plugin.gui;

class ParameterGroup {

    private String name = null;
    private String description = null;
    private ParameterItem[] items = null;


    ParameterGroup(String name, String description) {
        setName(name);
        setDescription(description);
    }

    void setName(String name) {
        this.name = name;
    }

    String getName() {
        return this.name;
    }

    void setDescription(String description) {
        this.description = description;
    }

    /**
     * Without a description the result is null. With both a name and a description, the result is
     * "name: description" with each part passed through stripHtmlTags. A description with no name
     * is returned unchanged.
     */
    String getDescription() {
        if (description==null) return null;
        else if (name!=null) return ParameterItemUtil.stripHtmlTags(name) +": "+ ParameterItemUtil.stripHtmlTags(description);
        else return description;
    }

    void setItems(ParameterItem[] items) {
        this.items = items;
    }

    ParameterItem[] getItems() {
        return this.items;
    }

}
