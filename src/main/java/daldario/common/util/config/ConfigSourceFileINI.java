/*
 * Reads an INI file into a flat map keyed "section.key" and reads the file's modification time,
 * which the base class compares to decide whether to reload.
 */
package daldario.common.util.config;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class ConfigSourceFileINI extends ConfigSourceFile
{

	@Override HashMap<String, String> getProperties(URI uri) throws IOException
	{
		URL url;
		INIFile ini;
		HashMap<String, String> map;

		url = uri.toURL();
		ini = new INIFile();
		ini.loadFromFile(url);
		map = new HashMap<String, String>();
		
		String strSection;
		String strKey;
		String strValue;
		String[] sections = ini.getSectionNames();
		for (int i = 0; i < sections.length; i++) {
			strSection = sections[i];
			String[] keys = ini.getKeyNames(strSection);
			for (int j = 0; j < keys.length; j++) {
				strKey = keys[j];
				strValue = ini.getValueString(strSection, strKey, null);
				// Joins section and key with a dot, so section "db" and key "port" give "db.port",
				// the same name ConfigUtil.getValueString builds.
				map.put(strSection+"."+strKey, strValue);
			}
		}
		return map;
	}

	@Override long getLastModified(URI uri) throws IOException
	{
		URL url;
		URLConnection con;
		long lastModified;

		url = uri.toURL();
		con = url.openConnection();
		lastModified = con.getLastModified();
		try {
			// Getting the modification time opens the connection, so its stream is closed here;
			// the monitoring daemon calls this on every poll.
			con.getInputStream().close();
		} catch (IOException e) {
			// no stream was opened, nothing to close
		}
		return lastModified;
	}
}
