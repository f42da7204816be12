/*
 * Loads a Java properties file through a URL connection into a HashMap and reads the modification
 * time that the base class uses for its change check.
 */
package daldario.common.util.config;

import daldario.common.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * Reads configuration information from a java properties file.  Java properties
 * files contain lines that have the format key=value.  The file may also contain
 * blank lines or comment lines.
 */
public class ConfigSourceFileProps extends ConfigSourceFile
{

	@Override HashMap<String, String> getProperties(URI uri) throws IOException
	{
		URL url;
		URLConnection con;
		InputStreamReader isr;
		Properties props;
		HashMap<String, String> map;

		url = uri.toURL();
		con = url.openConnection();
		// No charset is given, so the platform default encoding decodes the file.
		isr = new InputStreamReader(con.getInputStream());
		props = new Properties();
		try {
			props.load(isr);
		}
		finally {
			// Closed in finally, so the reader is released even when load fails.
			IOUtil.close(isr);
		}
		
		map = new HashMap<String, String>();
		// Copies each name with its value into a plain HashMap, the type the base class stores and
		// diffs.
		Enumeration<?> e = props.propertyNames();
		String strKey, strValue;
		while(e.hasMoreElements()) {
			strKey = (String) e.nextElement();
			strValue = props.getProperty(strKey);
			map.put(strKey, strValue);
		}
		return map;
	}

	@Override long getLastModified(URI uri) throws IOException
	{
		URL url;
		URLConnection con;
		InputStream in = null;
		long lRet;

		url = uri.toURL();
		try {
			con = url.openConnection();
			in = con.getInputStream();
			// URLConnection gives 0 when the time is unknown; then isFileChanged never reports a
			// change after the first load.
			lRet = con.getLastModified();
		}
		finally {
			IOUtil.close(in);
		}
		return lRet;
	}
}
