package daldario.common.util.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

/**
 * Contains unique key value pairs within a section name
 */
class INISection {

    // name of INI section
    private final String m_strName;

    // all keys are unique, case sensitive
    @GuardedBy("this")
    private final Map<String, String> m_mapProperties;

    /**
     * Construct the section with the given key-value properties
     * 
     * @param listPropLines
     *            a list of lines that are parsed into property key-value pairs
     */
    INISection(String strName, List<String> listPropLines) {
        // Name and line list are both required; an empty list gives an empty section.
        if (strName == null || listPropLines == null) {
            throw new IllegalArgumentException();
        }
        int iInitSize = listPropLines.size();
        m_strName = strName;
        // Sized by the number of lines, or 10 when there are none.
        m_mapProperties = new HashMap<String, String>((iInitSize > 0) ? iInitSize
                : 10);
        // parse the props
        String[] ref = new String[2];
        for (int i = 0; i < iInitSize; i++) {
            // The ref array is reused for each line. Lines that are not key=value pairs are
            // skipped, and a repeated key keeps its last value.
            if (INIParser.parseProperty(listPropLines.get(i), ref)) {
                setProperty(ref[0], ref[1]);
            }
        }
    }

    /**
     * Construct an empty section with the specified name
     */
    INISection(String strName) {
        this(strName, new ArrayList<String>());
    }

    /**
     * @return the name of the section, never null otherwise there isn't a
     *         section here
     */
    String getName() {
        return m_strName;
    }

    /**
     * Sets a key value in this section, overwriting values or adding a new one
     * if the key wasn't found. <br/>
     * Null values are stored as blank strings
     */
    synchronized void setProperty(String strKey, String strValue) {
        // Storing "" for null means getProperty returns null only for a missing key.
        String s = (strValue == null) ? "" : strValue;
        m_mapProperties.put(strKey, s);
    }

    /**
     * Returns the string associated with a given key
     * 
     * @return the string associated with the key, or null if the key could not
     *         be found
     */
    synchronized String getProperty(String strKey) {
        return m_mapProperties.get(strKey);
    }

    /**
     * Returns the live set of keys of this section
     */
    synchronized Set<String> getKeys() {
        // The set is a live view of the map, so callers iterating it see later setProperty calls.
        return m_mapProperties.keySet();
    }

    /**
     * A null section is ignored. Values from the given section overwrite those here, and keys
     * found only here are kept.
     */
    void combineSection(INISection section) {

        if (section != null) {
            // copy the key-values from the given section under its lock, then add them here
            Map<String, String> mapOther;
            synchronized (section) {
                mapOther = new HashMap<String, String>(section.m_mapProperties);
            }
            synchronized (this) {
                Set<String> keys = mapOther.keySet();
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String strKey = it.next();
                    String strValue = mapOther.get(strKey);
                    setProperty(strKey, strValue);
                }
            }
        }

    }

    /**
     * Return this secion and all its key-value pairs in the format <br/>
     * [section] <br/>
     * Key=Value <br/>
     * Key2=Value2 <br/>
     */
    @Override
    public String toString() {
        // Output matches the layout INIParser reads, so a section can be written and read back.
        return "[" + m_strName + "]\n" + toStringPropsOnly();
    }

    /**
     * @return this section's key value pairs one on each line in the format
     *         Key=Value <br/>
     *         where each pair is terminated by '\n'
     */
    public synchronized String toStringPropsOnly() {
        StringBuilder sb = new StringBuilder();
        Set<String> keys = m_mapProperties.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String strKey = it.next();
            String strValue = m_mapProperties.get(strKey);
            sb.append(strKey);
            sb.append("=");
            sb.append(strValue);
            sb.append("\n");
        }
        return sb.toString();
    }
}
