/* Stand-in for the host's structure library: the string properties of a molecule. Chemistry is handed on to CDK. */
package beldetia.struc;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value properties of a molecule, kept in insertion order.
 */
public class MolProperties implements Serializable {

    private LinkedHashMap map = new LinkedHashMap();

    /**
     * Returns the property keys in insertion order.
     */
    public String[] getKeys() {
        return (String[]) map.keySet().toArray(new String[map.size()]);
    }

    String get(String key) {
        return (String) map.get(key);
    }

    void set(String key, String value) {
        map.put(key, value);
    }

    int size() {
        return map.size();
    }

    void clear() {
        map.clear();
    }

    void copyTo(MolProperties other) {
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            other.map.put(e.getKey(), e.getValue());
        }
    }
}
