package daldario.common.util.config;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * All access to the section map is synchronized on this instance; the last-modified stamp is an
 * AtomicLong, so getLastModified needs no lock.
 */
@ThreadSafe
public class INIFile {

    // all keys are unique, case sensitive as sections
    @GuardedBy("this")
    private Map<String, INISection> m_mapSections = new HashMap<String, INISection>();

    // time of the last load or change
    private final AtomicLong m_alLastModified = new AtomicLong(0);

    /**
     * Default constructor
     */
    public INIFile() {
        updateLastModified();
    }

    private void updateLastModified() {
        m_alLastModified.set(System.currentTimeMillis());
    }

    // /////////////////////////////////////////////////////////////////////
    // Methods to set content of INI
    // /////////////////////////////////////////////////////////////////////

    /**
     * @return the number of sections loaded
     * @throws IOException
     */
    public int loadFromFile(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file cannot be null");
        }
        URL url = file.toURI().toURL();
        return loadFromFile(url);
    }

    /**
     * @return the number of sections loaded
     * @throws IOException
     */
    public int loadFromFile(URL url) throws IOException {
        if (url == null) {
            throw new IllegalArgumentException("url cannot be null");
        }
        URLConnection urlConn = url.openConnection(); // may throw IOException
        long lLastModified = urlConn.getLastModified();
        BufferedInputStream in = new BufferedInputStream(urlConn
                .getInputStream()); // may throw IOException
        int iSections;
        try {
            iSections = loadFromFile(in);
        } finally {
            in.close();
        }
        // Set after parsing so the connection's time replaces the current time stamped by
        // loadFromString. URLConnection reports 0 when the time is unknown, so getLastModified can
        // then return 0.
        m_alLastModified.set(lLastModified);
        return iSections;
    }

    /**
     * Read the current INI from the input stream, delegates to the string
     * implementation - see that method for docs
     * 
     * @return the number of sections loaded
     * @throws IOException
     */
    public int loadFromFile(InputStream in) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("in cannot be null");
        }
        // Bytes are decoded with the platform default charset.
        InputStreamReader reader = new InputStreamReader(in);
        return loadFromFile(reader);
    }

    /**
     * Read the current INI from the Reader, delegates to the string
     * implementation - see that method for docs
     * 
     * @return the number of sections loaded
     * @throws IOException
     */
    public int loadFromFile(Reader in) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("in cannot be null");
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader buffered = new BufferedReader(in);
        // readLine accepts \n, \r or \r\n as line ends, and every line is rejoined with \n, so the
        // parser only sees one kind of break.
        while (true) {
            String strLine = buffered.readLine();
            if (strLine == null)
                break;
            sb.append(strLine);
            sb.append("\n");
        }
        return loadFromString(sb.toString());
    }

    /**
     * Loads the specified INI file string and overwrites all current values
     * <br/>NOTE: this method does not support escaped string identifiers such as 
     * "C:\\\\MyFileDir\\\\" -- it would have to parse such strings and replace them for a single "C:\\MyFileDir\\"!
     * Until that is supported, this library cannot contain such INI strings
     * @return number of sections parsed
     */
    public synchronized int loadFromString(String str) {
        // The previous contents are discarded entirely, including sections that are absent from
        // str; the parsed map becomes the live one.
        m_mapSections.clear();
        m_mapSections = INIParser.getSections(str);
        updateLastModified();
        return m_mapSections.size();
    }

    /**
     * Adds (and overwrites) all sections and properties that are given in the
     * string - see loadFromString docs
     * 
     * @return number of sections added
     */
    public synchronized int addFromString(String str) {
        // New sections are inserted as parsed. An existing section takes each new key, and a new
        // value overwrites the old one; keys found only in the existing section stay.
        Map<String, INISection> mapNewSections = INIParser.getSections(str);
        Set<Map.Entry<String, INISection>> entries = mapNewSections.entrySet();
        Iterator<Map.Entry<String, INISection>> it = entries.iterator();
        while (it.hasNext()) {
            Map.Entry<String, INISection> entry = it.next();
            String strKey = entry.getKey();
            INISection section = getSection(strKey);
            // append the properties from the added sections (clobber the old
            // ones)
            if (section == null) {
                // just stick this section into our map
                m_mapSections.put(strKey, entry.getValue());
            } else {
                // add all properties to the existing section
                section.combineSection(entry.getValue());
            }
        }
        updateLastModified();
        // Counts every section found in str, not only the ones that were new.
        return mapNewSections.size();
    }

    /**
     * @return time of the last load or change; after loading from a URL this
     *         is the modification time reported by the connection
     */
    public long getLastModified() {
        return m_alLastModified.get();
    }

    // //////////////////////////////////////////////////////////////////////////
    // internal access methods -- section/key values
    // //////////////////////////////////////////////////////////////////////////

    /**
     * @return all valid section names or zero length array
     */
    public synchronized String[] getSectionNames() {
        // The array is a copy, so later changes to the map do not show in it.
        Set<String> keys = m_mapSections.keySet();
        String[] names = new String[keys.size()];
        return keys.toArray(names);
    }

    /**
     * @param strSection
     * @return all valid key names from specified section or zero length array
     */
    public synchronized String[] getKeyNames(String strSection) {

        INISection section = getSection(strSection);
        String[] keyNames;
        if (section != null) {
            Set<String> keys = section.getKeys();
            String[] keyArray = new String[keys.size()];
            keyNames = keys.toArray(keyArray);
        } else {
            keyNames = new String[0];
        }
        return keyNames;
    }

    /**
     * Get specified section
     * 
     * @param strSection
     *            section name to retrieve
     * @return INISection object (that may contain zero properties) or null if
     *         the section could not be found
     */
    synchronized INISection getSection(String strSection) {
        // Returns the live section; values set through it do not update the last-modified stamp.
        return m_mapSections.get(strSection);
    }

    /**
     * Return the stored value as a String or null if the value couldn't be
     * found
     */
    public synchronized String getValueString(String strSection, String strKey) {
        return getValueString(strSection, strKey, null);
    }

    /**
     * Return the stored value as a String or the def value if the value
     * couldn't be found
     */
    public synchronized String getValueString(String strSection,
            String strKey, String defvalue) {

        INISection section;
        String str = null;

        section = getSection(strSection);
        if (section != null) {
            str = section.getProperty(strKey);
        }
        // Only a missing section or key falls back to the default; a blank value is returned as
        // "".
        if (str == null) {
            str = defvalue;
        }
        return str;
    }

    /**
     * Check for existance of property
     * 
     * @return true if found (even if the value is blank)
     */
    public boolean existKey(String strSection, String strKey) {
        // A key with a blank value still counts as existing, since stored values are never null.
        return (getValueString(strSection, strKey) != null);
    }

    /**
     * Set a value given a section and key name
     */
    public synchronized void setValueString(String strSection, String strKey,
            String strValue) {
        INISection section = getSection(strSection);
        // A missing section is created on first write, and a null value is stored as "".
        if (section == null) {
            // create a new section
            section = new INISection(strSection);
            m_mapSections.put(strSection, section);
        }
        section.setProperty(strKey, strValue);
        updateLastModified();
    }

    /**
     * Read an int, returning defvalue if the value wasn't found or can't be
     * converted to an Int
     */
    public int getValueInt(String strSection, String strKey, int defvalue) {
        // Out-of-range or non-decimal text also falls back: "3000000000" or "0x10" yields
        // defvalue. Values parsed from a file have no surrounding whitespace, but values set
        // through setValueString keep theirs, and " 5" does not parse.
        int iRet = defvalue;
        String str = getValueString(strSection, strKey);
        if (str != null) {
            try {
                iRet = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                iRet = defvalue;
            }
        }
        return iRet;
    }

    /**
     * Read an int, defvalue defaults to -1
     */
    public int getValueInt(String strSection, String strKey) {
        // A stored -1 cannot be told apart from a missing key or an unparsable value.
        return getValueInt(strSection, strKey, -1);
    }

    public void setValueInt(String strSection, String strKey, int iValue) {
        setValueString(strSection, strKey, Integer.toString(iValue));
    }

    public long getValueLong(String strSection, String strKey) {
        return getValueLong(strSection, strKey, -1);
    }

    /**
     * Same rules as getValueInt, using Long.parseLong: "9223372036854775808" yields defvalue.
     */
    public long getValueLong(String strSection, String strKey, long defvalue) {
        long lRet = defvalue;
        String str = getValueString(strSection, strKey);
        if (str != null) {
            try {
                lRet = Long.parseLong(str);
            } catch (NumberFormatException e) {
                lRet = defvalue;
            }
        }
        return lRet;
    }

    public void setValueLong(String strSection, String strKey, long lValue) {
        setValueString(strSection, strKey, Long.toString(lValue));
    }

    /**
     * Read a float value, -1 if the value cannot be found or converted
     */
    public float getValueFloat(String strSection, String strKey) {
        return getValueFloat(strSection, strKey, -1.0f);
    }

    /**
     * Read a float value
     */
    public float getValueFloat(String strSection, String strKey, float defvalue) {
        float fRet = defvalue;
        String str = getValueString(strSection, strKey);
        if (str != null) {
            try {
                // Float.valueOf also accepts forms such as "NaN", "1e3" and "2.5f", and it ignores
                // surrounding whitespace.
                Float flt = Float.valueOf(str);
                fRet = flt.floatValue();
            } catch (NumberFormatException e) {
                fRet = defvalue;
            }
        }
        return fRet;
    }

    public void setValueFloat(String strSection, String strKey, float fValue) {
        setValueString(strSection, strKey, Float.toString(fValue));
    }

    /**
     * Calculate a crc over all keys and values of all sections
     * 
     * @return 0 if there were no keys, or a long containing the crc-32 of all
     *         the keys and values
     */
    public synchronized long computeCRC() {
        // The result depends on the HashMap iteration order of sections and keys. Section names do
        // not feed the checksum, and with no keys at all the result is 0.
        CRC32 crc = new CRC32();
        String[] arrSectionNames = getSectionNames();
        for (int i = 0; i < arrSectionNames.length; i++) {
            INISection section = getSection(arrSectionNames[i]);
            if (section != null) {
                Set<String> keys = section.getKeys();
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String strKey = it.next();
                    String strValue = section.getProperty(strKey);
                    // getBytes uses the platform default charset, so non-ASCII text can give
                    // different sums on different platforms.
                    crc.update(strKey.getBytes());
                    crc.update(strValue.getBytes());
                }
            }
        }
        return crc.getValue();
    }

    // //////////////////////////////////////////////////////////////////////////
    // Maintenance methods
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Dump the config to a string that can be read again
     */
    @Override
    public synchronized String toString() {
        // Sections come out in HashMap order. Reloading the text trims whitespace around keys and
        // values. A section with an empty name is written as "[]", which parseSection does not
        // accept as a header.
        StringBuilder sb = new StringBuilder();
        Collection<INISection> entries = m_mapSections.values();
        Iterator<INISection> it = entries.iterator();
        while (it.hasNext()) {
            INISection section = it.next();
            sb.append(section.toString());
        }
        return sb.toString();
    }
}
