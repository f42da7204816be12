/*
 * Reads delimited key/value lines from a raw Android resource into a sorted map or into a sorted
 * set of LabelValueObject, and filters such collections by keyword or by a list of values. When
 * bAddKeyTitles is set, the loaders and filters insert one header entry per first character, as a
 * single-character key with an empty value. In the map's natural string order that header lands
 * just before its group, e.g. "B" sorts before "Banana" and "Blue". The loaders open and close
 * their own reader. The filters build a new collection or, when there is nothing to filter by,
 * fall back to the source.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class TxtFileToMapHelper {

    /**
     * Each line is split with sDelimiter as a regular expression, and only the first two fields
     * are kept as key and value. Lines that yield fewer than two fields are skipped, and a
     * repeated key keeps the value from its last line. With bAddKeyTitles the key's first
     * character must exist, because substring(0, 1) on an empty key throws. A read error ends the
     * loop and returns whatever was collected so far.
     */
    public static TreeMap<String, String> loadTXTFileToMap(Context c, int id_resource, String sDelimiter, boolean bAddKeyTitles) {
        InputStream inputStream = c.getResources().openRawResource(id_resource);
        InputStreamReader inputReader = new InputStreamReader(inputStream);
        BufferedReader buffReader = new BufferedReader(inputReader);
        TreeMap<String, String> result_to_return = new TreeMap<String, String>();

        try {
            // Tracks which header characters were already inserted so each is added once, e.g.
            // lines "Ann;1" and "Amy;2" give a single "A" header.
            Vector<String> vLocalKeysTitles = new Vector<String>();
            String sTempLine;
            while ((sTempLine = buffReader.readLine()) != null) {
                String[] sData = sTempLine.split(sDelimiter);
                if (sData.length > 1) {
                    if (bAddKeyTitles) {
                        String sTempKey = sData[0].substring(0, 1);
                        if (!vLocalKeysTitles.contains(sTempKey)) {
                            result_to_return.put(sTempKey, new String());
                            vLocalKeysTitles.add(sTempKey);
                        }
                    }
                    // This is put after the header, so a data key that is itself one character,
                    // such as "A", keeps its real value instead of the empty header value.
                    result_to_return.put(sData[0], sData[1]);
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                // Closing the outer reader also closes the InputStreamReader and the resource
                // stream under it, and an error while closing is ignored.
                buffReader.close();
            } catch (IOException e) {
            }
        }

        return result_to_return;
    }

    /**
     * Uses the same parsing rules as loadTXTFileToMap, but entries become LabelValueObject
     * instances in a set that LabelValueObjectComparator both orders and de-duplicates. Whether
     * two lines count as the same entry therefore depends on that comparator.
     */
    public static TreeSet<LabelValueObject> loadTXTFileToSet(Context c, int id_resource, String sDelimiter, boolean bAddKeyTitles) {
        InputStream inputStream = c.getResources().openRawResource(id_resource);
        InputStreamReader inputReader = new InputStreamReader(inputStream);
        BufferedReader buffReader = new BufferedReader(inputReader);
        TreeSet<LabelValueObject> result_to_return = new TreeSet<LabelValueObject>(new LabelValueObjectComparator());

        try {
            Vector<String> vLocalKeysTitles = new Vector<String>();
            String sTempLine;
            while ((sTempLine = buffReader.readLine()) != null) {
                String[] sData = sTempLine.split(sDelimiter);
                if (sData.length > 1) {
                    if (bAddKeyTitles) {
                        String sTempKey = sData[0].substring(0, 1);
                        if (!vLocalKeysTitles.contains(sTempKey)) {
                            result_to_return.add(new LabelValueObject(sTempKey, new String(), 0));
                            vLocalKeysTitles.add(sTempKey);
                        }
                    }
                    result_to_return.add(new LabelValueObject(sData[0], sData[1]));
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                buffReader.close();
            } catch (IOException e) {
            }
        }

        return result_to_return;
    }

    /**
     * Matches keyword against keys only, case-insensitively and as a substring, e.g. "an" matches
     * both "Ann" and "Dan", and values are copied unchanged.
     */
    public static TreeMap<String, String> searchForObjects(String sKeyword,
                                                           TreeMap<String, String> contactsMapBox, boolean bAddKeyTitles) {
        TreeMap<String, String> treeMap = null;
        treeMap = new TreeMap<>();

        if (sKeyword != null && sKeyword.length() > 0) {
            Vector<String> vLocalKeysTitles2 = new Vector<String>();

            for (Map.Entry<String, String> entry : contactsMapBox.entrySet()) {
                String key = entry.getKey();
                if (key.toLowerCase().contains(sKeyword.toLowerCase())) {
                    if (bAddKeyTitles) {
                        String sTempKey = key.substring(0, 1);
                        if (!vLocalKeysTitles2.contains(sTempKey)) {
                            treeMap.put(sTempKey, new String());
                            vLocalKeysTitles2.add(sTempKey);
                        }
                    }
                    treeMap.put(key, entry.getValue());
                }
            }
        } else {
            // An empty or null keyword returns contactsMapBox itself rather than a copy, so later
            // changes to the result also change the source map.
            treeMap = contactsMapBox;
        }

        return treeMap;
    }

    /**
     * Keeps entries whose value equals a list item after that item is lowercased. Values are
     * compared case-sensitively, so a stored value with uppercase letters never matches. Matches
     * for all items merge into one map, and an empty list returns contactsMapBox itself.
     */
    public static TreeMap<String, String> searchForObjects(ArrayList<String> arrayList,
                                                           TreeMap<String, String> contactsMapBox, boolean bAddKeyTitles) {
        TreeMap<String, String> treeMap = null;
        treeMap = new TreeMap<>();

        if (!arrayList.isEmpty()) {
            for (String sString : arrayList) {
                // The header tracker restarts for every list item, so a header key can be put
                // again, and the map just overwrites it with another empty value.
                Vector<String> vLocalKeysTitles2 = new Vector<String>();
                for (Map.Entry<String, String> entry : contactsMapBox.entrySet()) {
                    String key = entry.getKey();
                    if (entry.getValue().equals(sString.toLowerCase())) {
                        if (bAddKeyTitles) {
                            String sTempKey = key.substring(0, 1);
                            if (!vLocalKeysTitles2.contains(sTempKey)) {
                                treeMap.put(sTempKey, new String());
                                vLocalKeysTitles2.add(sTempKey);
                            }
                        }
                        treeMap.put(key, entry.getValue());
                    }
                }
            }
        } else {
            treeMap = contactsMapBox;
        }

        return treeMap;
    }

    /**
     * Fills the caller-owned resultsSet instead of returning a new set. The set is cleared first
     * and then receives matching rows rebuilt from label and value, and it is left untouched if
     * either set is null. An empty or null keyword copies every element of origSet.
     */
    public static void searchForObjects(String sKeyword, TreeSet<LabelValueObject> origSet,
                                        boolean bAddKeyTitles, TreeSet<LabelValueObject> resultsSet) {

        if (origSet == null || resultsSet == null) {
            return;
        }
        resultsSet.clear();

        if (sKeyword != null && sKeyword.length() > 0) {
            Vector<String> vLocalKeysTitles2 = new Vector<String>();
            for (LabelValueObject entry : origSet) {
                String key = entry.getLabel();
                if (key.toLowerCase().contains(sKeyword.toLowerCase())) {
                    if (bAddKeyTitles) {
                        String sTempKey = key.substring(0, 1);
                        if (!vLocalKeysTitles2.contains(sTempKey)) {
                            resultsSet.add(new LabelValueObject(sTempKey, new String(), 0));
                            vLocalKeysTitles2.add(sTempKey);
                        }
                    }
                    resultsSet.add(new LabelValueObject(key, entry.getValue()));
                }
            }
        } else {
            resultsSet.addAll(origSet);
        }
    }
}
