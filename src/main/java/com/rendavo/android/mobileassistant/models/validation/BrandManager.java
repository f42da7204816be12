package com.rendavo.android.mobileassistant.models.validation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This manager is used to load the logo and the background color based on account branding.  It downloads
 * the branded logo when needed and provides the methods to access it.
 *
 * This is a singleton and can't have more than one instance.
 */
public class BrandManager {
    /**
     * Created lazily by initInstance, which getInstance calls on first use, so callers need not
     * initialize first.
     */
    private static BrandManager m_bManagerInstance = null;
    private static final String className = BrandManager.class.getSimpleName();
    
    /** Initilizes the Singleton */
    public static void initInstance() {
        if (m_bManagerInstance == null)
        {
          m_bManagerInstance = new BrandManager();
        } 
       }
    
    /** Gets the already initialized Singleton */
    
    public static BrandManager getInstance()
    {
        if(m_bManagerInstance==null)
        {
            initInstance();
        }  
        return m_bManagerInstance;
    }
    
    private BrandManager()
    {
    }

    /**
     * Returns the active account's branding flag. It is false when there is no active account.
     */
    public boolean getTaglineNeeded() {
        RendavoAccount account = AccountManager.getInstance().getActiveAccount();
        
        boolean result = false;
        if (account != null) {
            result = account.getBrandingEnabled();
            Logger.defaultLogger.log(DEBUG_TAGS, "Branding is enabled: {0}", result);
        } else {
            Logger.defaultLogger.log(DEBUG_TAGS, "Branding is enabled: {0}", false);
        }
        
        return result;
    }
    
    /**
     * Returns the background color of the active account.  Without an active account the color
     * stored in the preferences is used; if no valid hex color is found the default color is returned.
     * @return the background color
     */
    public int getBackgroundColor(){
        Logger.defaultLogger.log(DEBUG_TAGS, "getBackgroundColor");
        boolean taglineReq = false;
        // Fallback returned whenever no valid hex color string is found.
        int defaultColor =  AppClass.getContext().getResources().getColor(R.color.default_background);
        RendavoAccount ra = AccountManager.getInstance().getActiveAccount();
        String color;
        if(ra!=null){
            color = ra.getBackgroundColor();
            taglineReq = ra.getBrandingEnabled();
            Logger.defaultLogger.log(DEBUG_TAGS, "account not null: {0}", ra != null);
            Logger.defaultLogger.log(DEBUG_TAGS, "Branding is enabled: {0}", taglineReq);
            Logger.defaultLogger.log(DEBUG_TAGS, "Color value for account is: {0}", color);
        }
        else{
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(AppClass.getContext());
            
            // The default is the decimal string of an int color, which has no '#'. It never passes
            // stringIsHexCode, so a missing preference ends in defaultColor.
            color = sharedPrefs.getString("branded.color", String.valueOf(defaultColor));
            
            Logger.defaultLogger.log(DEBUG_TAGS, "account was null");
            Logger.defaultLogger.log(DEBUG_TAGS, "Branding is enabled: {0}", false);
            Logger.defaultLogger.log(DEBUG_TAGS, "Color value default is: {0}", color);
            Logger.defaultLogger.log(DEBUG_TAGS, "Color value is hex: {0}", stringIsHexCode(color));
        }        
        // The null check must come first because stringIsHexCode calls matches on the string.
        if ((color!=null) && (stringIsHexCode(color))) {
            return getColorFromValue(color);

        }
        else return defaultColor;
    }
    
    /**
     * Gets the background color for a particular conference.
     * @param conferenceID Conference to get the color for.
     * @return Returns the background color.
     */
    public int getBackgroundColorForConference(String conferenceID) {
      Logger.defaultLogger.log(DEBUG_TAGS, "getBackgroundColorForConference");
      boolean taglineReq;
      int defaultColor =  AppClass.getContext().getResources().getColor(R.color.default_background);
      
      // Load the token data, then get the active meeting validation
      ValidationManager.getInstance().getTokenData(conferenceID);
      // The color comes from MeetingControl's active validation, not from the getTokenData result
      // above. That call is made only for its effect.
      ValidationManagerResponse response = MeetingControl.getInstance().getActiveValidation();
      
      // Variable declarations
      String color;
      
      if(response!=null){
          color = response.getBackgroundColor();
          taglineReq = response.getBrandingEnabled();
          Logger.defaultLogger.log(DEBUG_TAGS, "meeting not null: {0}", response != null);
          Logger.defaultLogger.log(DEBUG_TAGS, "Branding for meeting is enabled: {0}", taglineReq);
          Logger.defaultLogger.log(DEBUG_TAGS, "Color value for meeting is: {0}", color);
      }
      else{
          SharedPreferences sharedPrefs = PreferenceManager
                  .getDefaultSharedPreferences(AppClass.getContext());
          
          // As in getBackgroundColor, the decimal default never matches the hex pattern and falls
          // through to defaultColor.
          color = sharedPrefs.getString("branded.color", String.valueOf(defaultColor));
          
          Logger.defaultLogger.log(DEBUG_TAGS, "account was null");
          Logger.defaultLogger.log(DEBUG_TAGS, "Branding was enabled: {0}", false);
          Logger.defaultLogger.log(DEBUG_TAGS, "Color value for meeting is: {0}", color);
      }        

      if ((color!=null) && (stringIsHexCode(color)))
      {
          return getColorFromValue(color);
      }
      
      return defaultColor;   
    }
    
    /**
     * Checks if the given color string is a hex code like #RRGGBB or #RGB.
     * @param color
     * @return true if the string is a hex color code
     */
    public boolean stringIsHexCode(String color)
    {
        // Accepts '#' followed by exactly 6 or 3 hex digits, with no alpha. "#1A2B3C" and "#abc"
        // match; "1A2B3C" and "#1A2B3C4D" do not. A null argument throws.
        return color.matches("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
    }
    
    
    /**
     * This uses the given hex value to compute the rbg value and returns the value as an int in the
     * form of a color value.
     * @param color
     * @return the color value
     */
    public int getColorFromValue(String color)
    {
        // The string is parsed as hex after dropping '#'. "#1A2B3C" gives 0x1A2B3C, which is
        // rgb(26, 43, 60). "#ABC" is first expanded to "AABBCC", which is rgb(170, 187, 204). Color.rgb
        // always sets alpha to 0xFF.
        String hex = color.replace("#", "");
        if (hex.length() == 3)
        {
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        int result = (int) Long.parseLong(hex, 16);
        return Color.rgb(result >> 16 & 0xFF, result >> 8 & 0xFF, result >> 0 & 0xFF);
    }
    
    /**
     * Returns the cached branded logo if branding is enabled, otherwise the default logo.  Starts
     * a download of the branded logo when the cached one is missing or older than the server's.
     * @return the logo drawable
     */
    
    public Drawable getLogo()
    {
      Logger.defaultLogger.log(DEBUG_TAGS, "getLogo() called");

      Resources res = AppClass.getInstance().getResources();

      RendavoAccount ra = AccountManager.getInstance().getActiveAccount();
      String logoURL = null;
      String conferenceID = null;
      Drawable result = null;
      boolean taglineReq = false;
      long lastCheckDate = 0;
      long lastUpdateTime = 0;
      if (ra != null)
      {
          logoURL = ra.getLogoPath();
          conferenceID = ra.getConferenceID();
          taglineReq = ra.getBrandingEnabled();

          ValidationManagerResponse response =   ValidationManager.getInstance().getTokenData(conferenceID);

        if (response != null)
        {
          lastCheckDate = response.getTimestamp();
          lastUpdateTime = response.getLogoTimestamp();
        }
      }
      
      
      // A download is considered only for branded accounts whose logo path contains "logo_icmm".
      if (taglineReq && logoURL!=null && logoURL.contains("logo_icmm"))
      {
          Logger.defaultLogger.log(DEBUG_TAGS, "the logo update time is: {0}", lastUpdateTime);
          Logger.defaultLogger.log(DEBUG_TAGS, "the logo last checked  : {0}", lastCheckDate);
          Logger.defaultLogger.log(DEBUG_TAGS, "local logo older than server: {0}", lastUpdateTime > lastCheckDate);
          Logger.defaultLogger.log(DEBUG_TAGS, "local logo is null: {0}", (fetchLocalLogo(logoURL, conferenceID)==null));
          
          // The download is skipped only when the server's logo timestamp is not newer than the
          // last check and a cached file for this density exists.
          if ((lastUpdateTime <= lastCheckDate)&&(fetchLocalLogo(logoURL, conferenceID)!=null))
          {
              Logger.defaultLogger.log(DEBUG_TAGS, "no new logo was downloaded");
          }
          else
          {
              Logger.defaultLogger.log(DEBUG_TAGS, "fetching a new logo");
              // The download runs on its own thread, so this call still returns the cached or
              // default logo. A new file is picked up by a later call.
              new Thread() {
                  @Override
                  public void run()
                  {
                      // The thread reads the active account again instead of using logoURL and
                      // conferenceID from above.
                      String url = AccountManager.getInstance().getActiveAccount().getLogoPath();
                      String c_code = AccountManager.getInstance().getActiveAccount().getConferenceID();
                      
                      String size = getSize();
                      // The URL needs a '?' after its last '/'. For ".../logo_icmm.png?v=1" on an
                      // hdpi screen, name is "logo_icmm_hdpi.png" and the URL becomes
                      // ".../logo_icmm_hdpi.png?v=1".
                      String logo = url.substring(url.lastIndexOf("/")+1,url.lastIndexOf("?"));
                      String name = logo.replace(".png", "") + "_"+size+".png";                    
                      logo = url.replace(logo, name);
                      
                      Logger.defaultLogger.log(DEBUG_TAGS, "the logo path is: {0}", logo);
                      saveRemoteLogo(logo, c_code);
                  }
              }.start();
          }

      }
      
      // Non-branded accounts always get the default drawable.
      if (taglineReq)
        result = fetchLocalLogo(logoURL, conferenceID);
      
      if (result != null)
      {
          return result;
      }
      else
      {
          Logger.defaultLogger.log(DEBUG_TAGS, "no new logo is needed");
          return res.getDrawable(R.drawable.home_logo_mobile);
      }
    }
    
    /** Loads the cached logo for the current screen size from the conference's directory.
     * 
     * @param logoURL remote logo path, or null
     * @param conferenceID conference whose directory holds the logo
     * @return the cached logo, or null
     */
    public Drawable fetchLocalLogo(String logoURL, String conferenceID)
    {
        if (logoURL != null)
        {
            // The name keeps the leading '/', the same as saveRemoteLogo. ".../logo_icmm.png?v=1"
            // becomes "/logo_icmm_hdpi.png", which matches the file written from the already
            // resized URL. Both sides must build the same name.
            String logo = logoURL.substring(logoURL.lastIndexOf("/"),logoURL.lastIndexOf("?"));   
            String size = getSize();
            String name = logo.replace(".png", "") + "_"+size+".png";
            // createFromPath yields null when the file is absent, which makes getLogo start a
            // download.
            return Drawable.createFromPath(AppClass.getInstance().getDir(conferenceID, Context.MODE_PRIVATE).getAbsolutePath()+File.separator+name);
        }
        else return null;
    }
    
    /** Returns the density suffix of the screen, hdpi when unknown. */
    public String getSize()
    {
        String suffix;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager mgr = (WindowManager) AppClass.getInstance().getSystemService(Context.WINDOW_SERVICE);
        mgr.getDefaultDisplay().getMetrics(metrics);   
        int den = metrics.densityDpi;
        if (den == DisplayMetrics.DENSITY_HIGH)
        {
            suffix = "hdpi";
            Logger.defaultLogger.log(DEBUG_TAGS, "the screen is large");
        }
        else if (den == DisplayMetrics.DENSITY_MEDIUM)
        {
            suffix = "mdpi";
            Logger.defaultLogger.log(DEBUG_TAGS, "the screen is medium");
        }
        else if (den == DisplayMetrics.DENSITY_LOW)
        {
            suffix = "ldpi";  
            Logger.defaultLogger.log(DEBUG_TAGS, "the screen is small");
        }
        else if (den == DisplayMetrics.DENSITY_XHIGH)
        {
            suffix = "xhdpi";  
            Logger.defaultLogger.log(DEBUG_TAGS, "the screen is xtra large");
        }
        else
        {
            suffix = "hdpi";
            Logger.defaultLogger.log(DEBUG_TAGS, "the screen is unknown");
        }
        
        
        
        return suffix;
    }
    
    /**
     * Downloads the logo and stores it in the given directory on the local device
     * @param url remote logo path
     * @param directory directory name, the conference ID
     */
    public void saveRemoteLogo(String url, String directory)
    {
        // The file name includes the leading '/' and ends before '?'. It must match what
        // fetchLocalLogo looks up.
        String logo = url.substring(url.lastIndexOf("/"),url.lastIndexOf("?"));        
        FileOutputStream fos;
        String nomedia = AppClass.getInstance().getFilesDir().getAbsolutePath()+File.separator+directory;
        File location = AppClass.getInstance().getDir(directory, Context.MODE_PRIVATE);           
        
            try {
                if (!location.exists())
                {
                    new File(nomedia).createNewFile();
                }
                
                byte[] bytes = imageGetter(url);
                // Nothing is written when the download fails or is empty, so an existing cached
                // logo stays in place.
                if (bytes!= null && bytes.length > 0)
                {
                    fos = new FileOutputStream(location.getAbsolutePath() + File.separator + logo);
                    try {
                        fos.write(bytes);
                        fos.close();
                    }
                    finally
                    {
                       fos.close();
                    }
               }
            } catch (IOException e) {                
                // Errors are only logged, because this runs on the background thread started by
                // getLogo.
                Logger.defaultLogger.logThrown(e, " {0} -- IO exception getting logo files", DEBUG_TAGS[1]);
            }
    }
    
    /**
     * Reads the whole response into memory. Returns null on a malformed URL or a read error
     * instead of throwing.
     */
    public byte[] imageGetter( String url) throws IOException
    {
        
        InputStream in = null;
        
        byte[] pseudoBytes = null;
        int bytesRead;
        // This only sets the chunk size per read; it does not limit the total size.
        int size = 66442;
        
        ByteArrayOutputStream range = new ByteArrayOutputStream();
        
        try {
            in = (InputStream) new URL(url).getContent();
            byte[] b = new byte[size];
            while ((bytesRead = in.read(b)) != -1) range.write(b, 0, bytesRead); 
            pseudoBytes = range.toByteArray();   
            
            
        } catch (MalformedURLException e) {
            Logger.defaultLogger.logThrown(e, " {0} -- Bad URL format getting logo image", DEBUG_TAGS[1]);
            return null;
        } catch (IOException e) {
            Logger.defaultLogger.logThrown(e, " {0} -- IOException getting logo image", DEBUG_TAGS[1]);
            return null;
        }
        finally {
            range.close();
            if (in != null) in.close();
        }
      
        return pseudoBytes;    
        
    }
    
    /** Logging tags */
    public static final String[] INFO_TAGS = {className, "mm.brandmanager.info", "mm.info"};
    public static final String[] ERROR_TAGS = {className, "mm.brandmanager.error", "mm.error"};
    /**
     * Element 1 is the prefix placed in the thrown-exception messages above.
     */
    public static final String[] DEBUG_TAGS = {className, "mm.brandmanager.debug", "mm.debug"};
}
