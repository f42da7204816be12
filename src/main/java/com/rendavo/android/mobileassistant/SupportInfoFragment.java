/*
 * Shows a searchable list of support contacts and lets the user call a number or send an email
 * with diagnostic logs attached. Regions and countries are read from an XML resource into a sorted
 * map. If nothing is parsed, a single default US entry is used instead. A search fills a second
 * map that the adapter reads directly, and the adapter flattens it into header rows and country
 * rows. Tapping a row opens a context menu whose item ids map back to the selected country's
 * phones or its email. Sending an email gathers log files, zips them into logs.zip and shares the
 * archive through a FileProvider Uri.
 */
package com.rendavo.android.mobileassistant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.SupportInfo;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.RequestParameters;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import android.support.v4.content.FileProvider;

import org.apache.commons.lang.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SupportInfoFragment extends BaseSearchFragment	{
	
	public static final String US_LABEL				= "United States";
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult only forwards to the
	 * superclass, so no result is acted on.
	 */
	private static final int REQUEST_EMAIL_SEND	= 3200;
	private static final int REQUEST_DIAL_NUMBER= 3201;
	
	/**
	 * Full parsed data, keyed by region name; each value lists that region's countries in XML
	 * order.
	 */
	private Map<String, List<SupportInfo>> m_infos = new HashMap<String, List<SupportInfo>>();
	/**
	 * Subset currently shown. The adapter holds this exact map instance and its live key set, so
	 * it must be cleared and refilled in place, never reassigned.
	 */
	private Map<String, List<SupportInfo>> m_filteredInfos = new HashMap<String, List<SupportInfo>>();
	
	private ListView m_listView;
	private SupprtInfoCustomAdapter m_adapter;
	private RequestParameters m_parameterHelper;
	
	/**
	 * Carries the tapped country from onCreateContextMenu to onContextItemSelected, which clears
	 * it after acting.
	 */
	private SupportInfo m_lastSelectedInfo = null;
	
	@Override
	public View onCreateView(LayoutInflater i_inflater, ViewGroup i_container, Bundle i_savedState) {
		// Must run first, because the base class creates m_tvTitle, the buttons and the list that
		// are used below.
		View v = super.onCreateView(i_inflater, i_container, i_savedState);
		m_tvTitle.setText(R.string.supportTxt);
		
		m_addButton.setVisibility(View.INVISIBLE);
		
		m_listView  = (ListView)v.findViewById(R.id.search_list);
		// Fills m_filteredInfos before the adapter is built, so the first draw already shows every
		// region.
		fillSupportInfos();
		
		m_adapter = new SupprtInfoCustomAdapter(this, m_filteredInfos);
		m_listView.setAdapter(m_adapter);
		
		m_parameterHelper = new RequestParameters(AppClass.getInstance());
		
		m_deleteButton.setVisibility(View.INVISIBLE);
		m_deleteAllButton.setVisibility(View.GONE);
		m_deleteText.setVisibility(View.GONE);
		
		return v;
	}
	
	/**
	 * Replaces m_infos with the parsed data, or with a one-entry "North America" map holding a USA
	 * contact built from string resources when parsing yields no regions.
	 */
	private void fillSupportInfos()	{
		//parse from local XML
		m_infos = parseSupportInfo();
		// The copy into m_filteredInfos is taken after the fallback below, so the default US
		// entry is shown as well.
		if (m_infos.keySet().size() < 1) {
			Logger.defaultLogger.log("warning", "got no results from support info parser. using default US info");
			m_infos = new TreeMap<String, List<SupportInfo>> ();
			List<Phone> numbers = new ArrayList<Phone>();
			numbers.add(new Phone("toll free", "+1", getString(R.string.supportDefNumber)));
			SupportInfo defaultUS = new SupportInfo("USA", getString(R.string.supportDefEmail), numbers);
			List<SupportInfo> infos = new ArrayList<SupportInfo>();
			infos.add(defaultUS);
			m_infos.put("North America", infos);
		}
		// putAll copies the region-to-list mappings but shares the lists themselves with m_infos.
		m_filteredInfos.putAll(m_infos);
	}
	
	/**
	 * Walks the pull-parser events of R.xml.supportinfo. Start tags create a region list, a
	 * country or a phone. End tags file the finished object into its parent, and leaf end tags
	 * store the last text seen. The TreeMap keeps regions sorted by name.
	 */
	private Map<String, List<SupportInfo>>  parseSupportInfo()	{
		Map<String, List<SupportInfo>> infos = new TreeMap<String, List<SupportInfo>> ();
		XmlResourceParser parser = getResources().getXml(R.xml.supportinfo);
		if (parser != null) {
			try	{
				int eventType = parser.getEventType();
				List<SupportInfo> countries = null;
				String regionName = null;
				SupportInfo country		= null;
				Phone phoneNumber		= null;
				String elementContent	= null;
				// Expected nesting is region > (regionName, country*), country > (countryName,
				// email, phone*), and phone > (number, countryCode, label); a child end tag before
				// its parent's start tag would hit a null holder.
				while (eventType != XmlPullParser.END_DOCUMENT)	{
					if (eventType == XmlPullParser.START_TAG)	{
						String tag = parser.getName();
						if (tag.equals("country"))	{
							country = new SupportInfo();
						} else if (tag.equals("phone"))	{
							phoneNumber = new Phone();
						} else if (tag.equals("region")) {
							countries = new ArrayList<SupportInfo>();
						}
					} else if (eventType == XmlPullParser.END_TAG)	{
						String tag = parser.getName();
						if (tag.equals("region"))	{
							// The region goes in under the regionName text read earlier inside it;
							// a second region with the same name replaces the first.
							infos.put(regionName, countries);							
						} else if (tag.equals("country"))	{
							countries.add(country);
						} else if (tag.equals("phone"))	{
							country.addPhone(phoneNumber);						
						} else if (tag.equals("number"))	{
							// Each leaf consumes the buffered text and resets it to "", so this
							// value is not reused by a later element.
							phoneNumber.setNumber(elementContent);
							elementContent = "";
						} else if (tag.equals("countryCode"))	{
							phoneNumber.setCountryCode(elementContent);
							elementContent = "";
						} else if (tag.equals("label"))	{
							phoneNumber.setLabel(elementContent);
							elementContent = "";
						} else if (tag.equals("email"))	{
							country.setEmail(elementContent);	
							elementContent = "";
						} else if (tag.equals("countryName")) {
							country.setCountryName(elementContent);
							elementContent = "";
						} else if (tag.equals("regionName")) {
							regionName = elementContent;
							elementContent = "";
						}
					} else if (eventType == XmlPullParser.TEXT)	{
						elementContent = parser.getText();
					}
					eventType = parser.next();
				}
			} catch (XmlPullParserException ex)	{
				Logger.defaultLogger.logThrown(ex, "hit error parsing support info resource");
			} catch (IOException ex)	{
				Logger.defaultLogger.logThrown(ex, "couldn't read from support info resource");
			} finally {
				parser.close();
			}
		}
		return infos;
	}
	
	@Override
	public void onResume()	{
		super.onResume();		
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)	{
		super.onCreateContextMenu(menu, v, menuInfo); 
		menu.setHeaderTitle(R.string.pleaseChoose);
		Object clickedItemTag = v.getTag();
		if (clickedItemTag != null) {
			SupprtInfoCustomAdapter.ViewHolder valueHolder = (SupprtInfoCustomAdapter.ViewHolder)clickedItemTag;
			if (clickedItemTag != null) {
				SupportInfo info = (SupportInfo)valueHolder.tag;
				m_lastSelectedInfo = info;
				
				int phoneIndex = 0;
				List<Phone> phones = info.getPhones();
				// With no phones there is nothing to choose, so the email flow starts straight
				// away.
				if (phones.size() == 0) {
					sendEmail(info.getEmail());	
				} else {
					for (Phone phone : phones)	{
						String number = phone.toPartialFormat();				
						// Item id and order both equal the phone's index, which
						// onContextItemSelected uses to look the phone up again.
						menu.add(0, phoneIndex, phoneIndex, getString(R.string.callLabel) + number);
						phoneIndex++;
					}
					menu.add(0, phoneIndex, phoneIndex, getString(R.string.emailWithCapTxt));
				}
			}
		} else {
			m_lastSelectedInfo = null;
		}
	}
	
	/**
	 * Context item events reach every fragment, so a hidden one returns false and lets others
	 * handle the event. Otherwise it dials or emails according to the item id and logs the use
	 * under the active account's conference ID.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		//Ignore the event if the fragment is not visible
		if (!getUserVisibleHint()) {
			return false;
		}
		SupportInfo info = m_lastSelectedInfo;
		
		String confId = null;
		RendavoAccount rendavoAccount = AccountManager.getInstance().getActiveAccount();
		if (rendavoAccount != null) {
			confId = rendavoAccount.getConferenceID();			
		}
		
		if (info != null) {
			int selectedItem = item.getItemId();
			// With two phones, optionsCount is 3, so id 2 means email and ids 0 and 1 index into
			// the phone list.
			int optionsCount = info.getPhones().size() + 1;//+1 for Email
			if (selectedItem == optionsCount - 1) {
				sendEmail(info.getEmail());
				if (confId != null) {
					LoggerUtils.logFeatureUsage(confId, "contact support", info.getEmail());
				} else {
					// Without an active account, usage is logged under the fixed label "particpant
					// only" in place of a conference ID.
					LoggerUtils.logFeatureUsage("particpant only", "contact support", info.getEmail());
				}
			} else {
				Phone phone = info.getPhones().get(selectedItem);
				if (phone != null) {
					callPhone(phone);
					if (confId != null) {
						LoggerUtils.logFeatureUsage(confId, "contact support", phone.getNumber());
					} else {
						LoggerUtils.logFeatureUsage("particpant only", "contact support", phone.getNumber());
					}
				}
			}
			// Cleared only when a selection existed; the method returns true either way so the
			// event counts as handled.
			m_lastSelectedInfo = null;
		}
		return true;
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in, and the user still confirms the
	 * call.
	 */
	private void callPhone(Phone i_phoneNumber)	{
		String number = i_phoneNumber.toDialString();
		Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
		phoneIntent.setData(Uri.parse("tel:" + number));
		startActivityForResult(phoneIntent, REQUEST_DIAL_NUMBER);
	}
	
	/**
	 * A null or empty address does nothing. Otherwise it builds a text/html send intent with
	 * subject and body, zips the collected logs and starts a chooser.
	 */
	private void sendEmail(String i_address)	{
		if (i_address != null && i_address.length() > 0 )	{
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{i_address});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, prepareEmailSubject());
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT   , prepareEmailBody());
			emailIntent.setType("text/html");
			
			ArrayList<String> uris = new ArrayList<String>();
			// Each helper returns file Uris, and only their paths are kept because prepareZipLog
			// opens plain file paths.
			ArrayList<Uri> exceptionUri = prepareLogcat();
			ArrayList<Uri> voipUri  = prepareVoipLog();
			ArrayList<Uri> tunnelLogUris = prepareTunnelLogs();
			for (Uri vURI: voipUri) 
				uris.add(vURI.getPath());
			for (Uri tURI: tunnelLogUris) 
				uris.add(tURI.getPath());
			for (Uri eURI: exceptionUri) 
				uris.add(eURI.getPath());
			// Adds every file in the app's external files directory whose name contains "logcat"
			// or "Athena".
			File externalDirectory = AppClass.getInstance().getExternalFilesDir(null);
			if (externalDirectory != null) {
				File[] listFiles = externalDirectory.listFiles();
				for (File entry: listFiles) {
					File logFile = new File(externalDirectory, "/"+entry.getName());
					if (logFile.exists() && logFile.getName().contains("logcat"))
						uris.add(logFile.getPath());
					else if (logFile.exists() && logFile.getName().contains("Athena"))
						uris.add(logFile.getPath());
				}
			}
			
			// Returns null if the directory is unavailable or zipping fails, in which case
			// EXTRA_STREAM is set to null.
			Uri emailShareUri = prepareZipLog(uris);
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, emailShareUri);
			// Lets the receiving mail app read the content Uri of the archive.
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			try	{
				startActivityForResult(Intent.createChooser(emailIntent, "Send Mail"), REQUEST_EMAIL_SEND);
			} catch (Exception i_ex)	{
				Log.i("mm.mail.debug", i_ex.getLocalizedMessage());
		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setMessage("Unable to send the email. No application has been installed to support this operation.");
		        builder.setTitle("Application Missing Error");
		        builder.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {            	
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        });
		        builder.show();
			}
		}
	}
	
	//ZipLog helper
		private Uri prepareZipLog(ArrayList<String> logsToZip) {
			// Writes every readable path in logsToZip into logs.zip in the external files
			// directory, then returns a FileProvider content Uri for it. Returns null if the
			// directory is missing or any write fails.
			String zipFile = null;
			int BUFFER = 2048;
			Uri emailShareUri = null;

			File dataDir = null;
			File file = null;
			File zipFilePath = null;
			
			dataDir = AppClass.getInstance().getExternalFilesDir(null);
			if (dataDir == null) {
				return null;
			}
			zipFile = dataDir.getAbsolutePath() + "/logs.zip";
			
			if (dataDir != null) {
				// The old archive is removed first so the new one starts empty.
				file = new File(dataDir, "logs.zip");
				if (file.exists()) {
					file.delete();
				}

			}
			BufferedInputStream origin = null;
			ZipOutputStream out = null;
			try {
		        FileOutputStream dest = new FileOutputStream(zipFile);
		        out = new ZipOutputStream(new BufferedOutputStream(
		                dest));
		        byte data[] = new byte[BUFFER];

		        // Paths that cannot be opened are skipped. Others are copied in 2048-byte chunks,
		        // each as one entry.
		        for(String i: logsToZip) {
		        	FileInputStream fi;
		        	try {
		        		fi = new FileInputStream(i);
		        	} catch (IOException ex) {
		        		// A missing or unreadable log is left out and the rest are still packed.
		        		ex.printStackTrace();
		        		continue;
		        	}
					origin = new BufferedInputStream(fi, BUFFER);

					// The entry name is the text after the last "/", so "/a/b/log.txt" is stored
					// as "log.txt".
					ZipEntry entry = new ZipEntry(i.substring(i.lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
					origin.close();
					origin = null;
		        }
		        // Closing writes the zip central directory. Nulling the reference keeps finally
		        // from closing it twice.
		        out.close();
		        out = null;
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// After an exception these close whatever stream was left open; on the normal path
				// both are already null.
				closeQuietly(origin);
				closeQuietly(out);
			}
			
			// Share zip file with external mail application
			if (dataDir != null)
				zipFilePath = new File(dataDir.getAbsolutePath(), "logs.zip");
			if (zipFilePath != null) {
				// The authority, package name plus ".com.rendavo.mobileassistant.provider", must
				// match the FileProvider authority, or getUriForFile throws.
				emailShareUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".com.rendavo.mobileassistant.provider", zipFilePath);
			}
			return emailShareUri;
		}
		/**
		 * Closes a possibly null stream and only prints an IOException instead of throwing it, so
		 * cleanup in finally cannot hide the original error.
		 */
		private static void closeQuietly(Closeable i_stream) {
			if (i_stream != null) {
				try {
					i_stream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		/**
		 * Returns log.txt from the external files directory only when it has content.
		 */
		private ArrayList<Uri> prepareVoipLog()	{
			ArrayList<Uri> logUris = new ArrayList<Uri>();
			File dataDir = null;
			File file = null;
			
			dataDir = AppClass.getInstance().getExternalFilesDir(null);
			if (dataDir != null) {
				file = new File(dataDir.getAbsolutePath(), "log.txt");
			}
			
			//needs to contain data
			if ( (file != null) && (file.length() > 0L) ) {
				// File.length() is 0 for a missing file, so the check above also drops a log.txt
				// that doesn't exist.
				Uri uri = Uri.fromFile(file);
				logUris.add(uri);
			}
			
			return logUris;
		}
		/**
		 * Collects files whose name contains "CCL" and whose last-modified time falls within
		 * 86,400,000 ms (24 × 60 × 60 × 1000) of now.
		 */
		private ArrayList<Uri> prepareTunnelLogs() {
			ArrayList<Uri> logUris = new ArrayList<Uri>();
			Time calendar = new Time();
			calendar.setToNow();
			// Current wall-clock time in milliseconds; false asks Time to honour its DST flag
			// rather than ignore it.
			Long difference = calendar.toMillis(false);
			
			File externalDirectory = AppClass.getInstance().getExternalFilesDir(null);
			if (externalDirectory != null) {
				File[] listOfFiles = externalDirectory.listFiles();

				for (File file: listOfFiles) {
					if (file.isFile()) {
						String f = file.getName();
						long modifiedDate = file.lastModified();
						// only tunnel logs modified within the last 24 hours
						if (f.contains("CCL") && modifiedDate > (difference-86400000L))
							logUris.add(Uri.fromFile(file));
					}
				}
			}
			return logUris;
		}
		/**
		 * Dumps the error-level logcat buffer into exception.txt and returns its Uri. Returns an
		 * empty list if the directory is missing or the process fails.
		 */
		public static ArrayList<Uri> prepareLogcat()	{
			ArrayList<Uri> logUris = new ArrayList<Uri>();
			
			ArrayList<String> errorLogFiles = new ArrayList<String>();
			try {
				File dataDir = AppClass.getInstance().getExternalFilesDir(null);
				if (dataDir != null) {
					File exceptionFile = new File(dataDir, "exception.txt");
					// The earlier dump is deleted so the file holds only this run's output.
					if (exceptionFile.exists()) {
						exceptionFile.delete();
						exceptionFile = new File(dataDir, "exception.txt");
					}
					// -d dumps and exits, -f names the output file, *:E keeps error priority and
					// above, -v time adds timestamps, and -r 1024 -n 10 rotate at 1024 KB keeping
					// 10 files.
					String[] command = {"logcat", "-d", "-f", exceptionFile.getAbsolutePath(),"*:E", "-v","time","-r", "1024", "-n", "10"};
					Process process = Runtime.getRuntime().exec(command);
					process.waitFor();
					Uri uri = Uri.fromFile(exceptionFile);
					logUris.add(uri);
				}
		    } catch (IOException ex) {
		    	ex.printStackTrace();
		    } catch (InterruptedException ex) {
		        ex.printStackTrace();
		    }
			return logUris;
		}
		
		/**
		 * Sums the sizes of the regular files in the external files directory. If the total
		 * exceeds 50 MB, it deletes them oldest first until the total drops below 50 MB.
		 */
		public static void removeOldLogs() {
			File externalDirectory = AppClass.getInstance().getExternalFilesDir(null);
			ArrayList<File> collectFiles = new ArrayList<File>();
			Long sumFileSize = 0L;
			if (externalDirectory != null) {
				File[] listOfFiles = externalDirectory.listFiles();

				for (File file: listOfFiles) {
					if (file.isFile()) {
						String f = file.getName();
						long modifiedDate = file.lastModified();
						long length = file.length();
						Logger.defaultLogger.log("mm.files.debug", "{0} --> size {1} --> lastModified {2} ", f, length, modifiedDate);
						collectFiles.add(file);
						sumFileSize += file.length();
					}
				}
				Logger.defaultLogger.log("mm.files.debug", "total size --> {0}", (sumFileSize / ((1024 * 1024))));
				// Orders files by ascending lastModified, so index 0 is the oldest and is deleted
				// first.
				Collections.sort(collectFiles, new Comparator() {
					@Override
					public int compare(Object arg0, Object arg1) {
						return ((File) arg0).lastModified()>((File) arg1).lastModified() ? 1 : (((File) arg0).lastModified()<((File) arg1).lastModified() ? -1 : 0);
					}
				});

				if (collectFiles.size() > 0) {
					for (int x = 0; x < collectFiles.size(); x++)
						Logger.defaultLogger.log("mm.files.debug", "{0} --> size {1} --> lastModified {2} ", collectFiles.get(x).getName(), collectFiles.get(x).length(), collectFiles.get(x).lastModified());
					// delete oldest files first until the total is below 50 MB
					if ((sumFileSize / ((1024 * 1024))) > 50) {
						// Sizes are compared in whole megabytes by integer division. Starting from
						// 60 MB, deleting an 11 MB file leaves 49 and stops the loop; 50.9 MB
						// counts as 50 and triggers nothing.
						for (int x = 0; x < collectFiles.size(); x++) {
							Logger.defaultLogger.log("mm.files.debug", "DELETE: {0} --> size {1} --> lastModified {2} ", collectFiles.get(x).getName(), collectFiles.get(x).length(), collectFiles.get(x).lastModified());
							sumFileSize -= collectFiles.get(x).length();
							collectFiles.get(x).delete();
							Logger.defaultLogger.log("mm.files.debug", "total size remaining --> {0}", (sumFileSize / ((1024 * 1024))));
							if ((sumFileSize / ((1024 * 1024))) < 50)
								break;
						}
					}
					Logger.defaultLogger.log("mm.files.debug", "total size remaining --> {0}", (sumFileSize / ((1024 * 1024))));
				}
			}
		}
		
		/**
		 * Formats a millisecond timestamp as month-day-two-digit-year, an underscore, then hours,
		 * minutes and seconds with no separators, in the default time zone.
		 */
		public static String getFormattedDateFromTimestamp(long timestampInMilliSeconds)
	    {
	        Date date = new Date();
	        date.setTime(timestampInMilliSeconds);
	        return new SimpleDateFormat("MM-dd-yy_HHmmss").format(date);
	    }
	
	//Mail helpers
	private String prepareEmailSubject()	{
		// The subject is the supportEmailTitle format filled with the app name, with the version
		// appended directly after it.
		String buildVersion = getAppVersion();
		String emailSubjectTxt = String.format(getString(R.string.supportEmailTitle), getString(R.string.app_name));
		emailSubjectTxt += buildVersion;
		return emailSubjectTxt;
	}
	
	
	public String getAppVersion() {
		String sAppVersion = null;
		try {
			PackageInfo pInfo = AppClass.getInstance().getPackageManager()
					.getPackageInfo(AppClass.getInstance().getPackageName(), 0);
			sAppVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException nameEx) {
			Logger.defaultLogger.logThrown(nameEx, "versionName not found in package info");
		}
		if (!StringUtils.isNotBlank(sAppVersion)) {
			Logger.defaultLogger.log("mm.*.error", "versionName blank. check package info");
			sAppVersion = "1.0.0.0";
		}
		return sAppVersion;
	}
	
	/**
	 * Builds a one-line summary of OS, device model and app version for the email body.
	 */
	private String prepareEmailBody()	{
		String osName = m_parameterHelper.getOSName();
		String osVersion = m_parameterHelper.getOsVersion();
		String buildVersion = getAppVersion();
		String deviceManufacturer = Build.MANUFACTURER;
		String deviceModel = Build.MODEL;
		String conferenceID = "";
		String emailTxt = "";
		try {
			// With no active account, or if reading it throws, the catch rebuilds the body without
			// the conference code.
			conferenceID = AccountManager.getInstance().getActiveAccount().getConferenceID();
			emailTxt = "Conference Code: " + conferenceID + ", ";
			emailTxt += "OS Details: " + osName + " " + osVersion + ", ";
			emailTxt += "Device Details: " + deviceManufacturer + " " + deviceModel + ", ";
			emailTxt += "Build Details: " + buildVersion;
		} catch (Exception ex) {
			emailTxt = "OS Details: " + osName + " " + osVersion + ", ";
			emailTxt += "Device Details: " + deviceManufacturer + " " + deviceModel + ", ";	
			emailTxt += "Build Details: " + buildVersion;
		}
		return emailTxt;
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
	}
	
	/**
	 * Only the country name is searched; email and phone numbers are not.
	 */
	private boolean supportInfoContainsQuery(SupportInfo i_info, String i_query)	{
		return supportFieldContainsQuery(i_info.getCountryName(), i_query);
	}
	
	/**
	 * Case-insensitive substring test with null treated as "", so an empty or null query matches
	 * every field.
	 */
	private boolean supportFieldContainsQuery(String i_field, String i_query)	{
		i_query = (i_query == null ? "" : i_query);	//just in case
		i_field = (i_field == null ? "" : i_field);	//just in case
		return i_field.toLowerCase().contains(i_query.toLowerCase());
	}

	/**
	 * Rebuilds m_filteredInfos from m_infos, keeping only countries whose name contains the query;
	 * a query of "ger" keeps "Germany".
	 */
	@Override
	protected void performSearch(String i_query)	{
		m_filteredInfos.clear();
		Set<String> headersIt = m_infos.keySet();
		for (String header : headersIt)	{		
			List<SupportInfo> filteredSubList = new ArrayList<SupportInfo>();
			List<SupportInfo> subList = m_infos.get(header);		
			for (SupportInfo info : subList)	{
				if (supportInfoContainsQuery(info, i_query))	{
					filteredSubList.add(info);
				}
			}
			// Regions with no match are left out entirely, so their headers disappear from the
			// list.
			if (!filteredSubList.isEmpty())	{
				m_filteredInfos.put(header, filteredSubList);
			}
		}
		// The adapter reads the same map through its live key set, so this notification is enough
		// to redraw it.
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Flattens a region-to-countries map into one list. Each region, in sorted key order,
	 * contributes a String header row followed by one row per SupportInfo.
	 */
	private static class SupprtInfoCustomAdapter extends BaseAdapter {
		
		public static final int HEADER	= 0;
		public static final int ITEM	= 1;
		
		/**
		 * The map's live key set, so regions added to or removed from the map show up without
		 * rebuilding the adapter.
		 */
		private Set<String> m_headers;
		
		private SupportInfoFragment m_parentFragment;
		
		private Map<String, List<SupportInfo>> m_items;
		private LayoutInflater m_inflater;
		private UtilityManager m_utilManager = UtilityManager.getInstance();
		/**
		 * Reused for every row's phone text and cleared before each use.
		 */
		private StringBuilder m_stringBuilder = new StringBuilder();
		
		/**
		 * Returning false leaves long presses unconsumed.
		 */
		private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View i_view)	{
				return false;
			}
		};		
	    
	    /**
	     * Opens the fragment's context menu for the clicked view, which leads into
	     * onCreateContextMenu.
	     */
	    private View.OnClickListener m_valueClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View i_view) {
				m_parentFragment.registerForContextMenu(i_view);
				m_parentFragment.getActivity().openContextMenu(i_view);
			}
	    };		
		
		public SupprtInfoCustomAdapter(SupportInfoFragment i_parent,  Map<String, List<SupportInfo>> i_content)	{
			m_parentFragment = i_parent;
			m_inflater = LayoutInflater.from(m_parentFragment.getActivity());
			m_items = i_content;
			m_headers = m_items.keySet();
		}
		
		/**
		 * Rows are inflated by type: headers use the simple header layout, while countries use the
		 * partial layout with click listeners. A recycled view keeps its ViewHolder in its tag.
		 */
		@Override
		public View getView(int i_position, View convertView, ViewGroup i_parent) {
			View v = convertView;
			ViewHolder holder;
			
			Object item = getItem(i_position);
			int type = getItemViewType(i_position);
			if (v == null) {
				if ((item != null)&&(type == HEADER))	{
					v = m_inflater.inflate(R.layout.list_item_simple_header, i_parent, false);
				} else {
					v = m_inflater.inflate(R.layout.list_item_history_partial, i_parent, false);
					//Click listener on the whole row and long click listener only on the parent layout
					v.setOnClickListener(m_valueClickListener);
					RelativeLayout parent = (RelativeLayout)v.findViewById(R.id.layout_parent);
					parent.setOnClickListener(m_valueClickListener);
					parent.setOnLongClickListener(m_listenerLong);
				}
				//update holder
				holder = new ViewHolder();
				holder.tvCountryNameOrHeader = (TextView)v.findViewById(R.id.label_left);
				holder.tvPhonesAndLabels = (TextView)v.findViewById(R.id.label_right_up);
				holder.tvEmail = (TextView)v.findViewById(R.id.label_right_down);
				// The row's tag is the ViewHolder, and onCreateContextMenu reads holder.tag from
				// it to find the SupportInfo.
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}
			
			if ((item != null) && (holder != null))	{
				// Refreshed on every bind, because a recycled row may still point at a different
				// item.
				holder.tag = item;
				if (type == HEADER)	{
					String headerTxt = (String)item;
					headerTxt = m_utilManager.cropRightUIString(headerTxt, 20);
					holder.tvCountryNameOrHeader.setText(headerTxt);
				} else {
					SupportInfo entry = (SupportInfo)item;
					String countryNameTxt = entry.getCountryName();
					countryNameTxt = m_utilManager.cropRightUIString(countryNameTxt, 15);
					holder.tvCountryNameOrHeader.setText(countryNameTxt);
					
					String customerSupportEmail = entry.getEmail();
					customerSupportEmail = m_utilManager.cropRightUIString(customerSupportEmail, 31);
					holder.tvEmail.setText(customerSupportEmail);
					
					// Phones are rendered as "label number", with the label skipped when empty,
					// and joined by " or ". Two phones give "label1 num1 or label2 num2", cropped
					// to 40 characters.
					m_stringBuilder.setLength(0);
					List<Phone> numbers = entry.getPhones();
					if (numbers != null) {
						int countOfNumbers = numbers.size();
						int index = 0;
						for (Phone number : numbers)	{
							String phoneLabelTxt = number.getLabel();
							if (phoneLabelTxt.length() > 0)	{
								m_stringBuilder.append(phoneLabelTxt);
								m_stringBuilder.append(" ");
							}
							String phoneNumberTxt = number.toPartialFormat();
							m_stringBuilder.append(phoneNumberTxt);
							index += 1;
							if (index < countOfNumbers)	{
								m_stringBuilder.append(" or ");
							}
						}
					}
					
					if (m_stringBuilder.length() > 0) {
						String customerSupportNumbers = m_stringBuilder.toString();
						customerSupportNumbers = m_utilManager.cropRightUIString(customerSupportNumbers, 40);
						holder.tvPhonesAndLabels.setText(customerSupportNumbers);
					} else {
						holder.tvPhonesAndLabels.setText("");
					}
				}
			}
			
			return v;
		}
		
		/**
		 * String items are headers and anything else is a country row; the two types let ListView
		 * recycle each layout separately.
		 */
		@Override
		public int getItemViewType(int i_position)	{
			Object item = getItem(i_position);
			if (item.getClass().equals(String.class))	{
				return HEADER;//0
			}
			return ITEM;//1
		}

		@Override
		public int getViewTypeCount()	{
			return 2;//2
		}
		
		/**
		 * Returns the element at index, or null when index is past the end of contents.
		 */
		public Object getItemAt(int index, List<SupportInfo> contents) {
		    if (index <= contents.size() - 1) {
		        return contents.get(index);
		    } else {
		        return null;
		    }
		}
		
		/**
		 * Each region adds its country count plus one header. Regions of 3 and 2 countries give 4
		 * + 3 = 7 rows.
		 */
		@Override
		public int getCount()	{
			int count = 0;
			TreeSet<String> values = new TreeSet<String>(m_headers);
			Iterator<String> it = values.iterator();
			while (it.hasNext())	{
				String key = it.next();
				int length = m_items.get(key).size();
				count += (length + 1);//+1 for namefields
			}
			return count;
		}

		/**
		 * Walks the regions in sorted order, subtracting each block's size. With sorted blocks of
		 * 3 and 2 countries, position 5 skips the first block of 4 and becomes 1, which is the
		 * first country of the second region.
		 */
		@Override
		public Object getItem(int i_position) {
			TreeSet<String> values = new TreeSet<String>(m_headers);
			for (String key : values)	{
				List<SupportInfo> subList = m_items.get(key);
				int length = subList.size()+1;//+1 for  name fields
				if (i_position == 0)	{
					return key;
				} else if (i_position < length)	{
					return getItemAt(i_position - 1, subList);
				} else {
					i_position -= length;
				}
			}
			return null;
		}
		
		@Override
		public long getItemId(int i_position)	{
			return i_position;
		}
		
		/**
		 * Caches the row's text views; tag holds the bound item, either a header String or a
		 * SupportInfo.
		 */
		static class ViewHolder	{
			Object tag;
			TextView tvCountryNameOrHeader;
			TextView tvPhonesAndLabels;
			TextView tvEmail;
		}
		
	}//end SupportInfoCustomAdapter
}
