/*
 * Fetches the invitation email template for the active account from the server, caches its text in
 * a private app file, and supplies short invitation URLs. getEmailTemplates validates the
 * moderator through ValidationManager and sends the email token, the room and the cached file's
 * UTC modification time as request parameters. It hands the HTTP response to templateProcessor,
 * which parses it with XMLHandler and writes each invitationtext value to
 * invite_template_demeter.txt. getDefaultTemplate later reads that file back with lines joined by
 * "<br>". getShortUrl and validateAccountForInvites share the c_code and pin fields, so
 * getShortUrl must set them before the fallback validation runs.
 */
package com.rendavo.android.mobileassistant.models.validation;

import android.content.Context;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;

import daldario.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class EmailTemplateManager
{
    /**
     * This is the single shared instance, created lazily together with m_parameterHelper in
     * getInstance.
     */
    private static EmailTemplateManager m_eTemplateInstance = null;
    /**
     * The request parameter builder is made once in getInstance and supplies the base parameter
     * list for the email-template request.
     */
    private static RequestParameters m_parameterHelper;
    private static final String className = EmailTemplateManager.class.getSimpleName();
    public String m_url = "";
    /**
     * Holds the result of the most recent template download. getEmailTemplates returns it
     * unchanged when there is no token or the request throws, so the caller then sees the previous
     * outcome.
     */
    public boolean m_templateResult = false;
    /**
     * Holds the active account's conference code, written by getShortUrl and read by
     * validateAccountForInvites.
     */
    public String c_code;
    public String pin;
    /**
     * Holds the fresh validation made by validateAccountForInvites; getShortUrl sets it back to
     * null after reading the short URL.
     */
    private ValidationManagerResponse m_validationResponse = null;;

    /** Initilizes the Singleton */
    public static synchronized EmailTemplateManager getInstance()
    {
        // The method is synchronized so two threads cannot both see null and build two instances
        // or two parameter helpers.
        if (m_eTemplateInstance == null)
        {
            m_eTemplateInstance = new EmailTemplateManager();
            m_parameterHelper = new RequestParameters(AppClass.getInstance());
        }
        return m_eTemplateInstance;
    }

    private EmailTemplateManager()
    {
    }

    /**
     * Downloads the email template for the active account
     * 
     * @return true if the template was processed
     */
    public boolean getEmailTemplates()
    {
        RendavoAccount active = AccountManager.getInstance().getActiveAccount();
        // Without an active account nothing is requested and false is returned, leaving
        // m_templateResult as it was.
        if (active == null)
            return false;
        String lastModifiedDate = null;
        String requestString = null;
        String conference_code = active.getConferenceID();
        String pincode = active.getPin();

        String email_token = null;
        
        ValidationManager vm = ValidationManager.getInstance();
        ValidationManagerResponse response = null;
        
        // Validation runs before the client check below, and its response supplies both the email
        // token and the room session ID used in the request.
        response = vm.validateModerator(conference_code, pincode, true, false, false, true, null);

        // initialize the validation client if needed
        if (!vm.m_validationMgrInitialized)
        {
            vm.initClient();
        }

        if (response.getEmailTokenString() != null)
        {
            email_token = response.getEmailTokenString();
            // The command name for the EMAIL_TEMPLATE request type is the path later passed to
            // httpRequester.
            requestString = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.EMAIL_TEMPLATE);
                      
            Logger.defaultLogger.log(INFO_TAGS, "Request String: {0}", requestString);
            
            // last modification time of the stored email template
            File lastModFile = AppClass.getInstance().getFileStreamPath("invite_template_demeter.txt"); 
            long filetime = lastModFile.lastModified();
            
            // File.lastModified returns 0 when the template file does not exist yet, so the server
            // is sent "-1" instead of a date.
            if (filetime == 0)
              lastModifiedDate = "-1";
            else
            {
            
              // convert the local file time to UTC
              Date date = new Date(filetime);
              
              // getTimezoneOffset gives the minutes to add to local time to reach UTC, so the
              // epoch milliseconds are shifted by that amount before being formatted in the local
              // zone. On a device at UTC-5 the offset is 300 minutes, or 18,000,000 ms, so a file
              // saved at 10:00 local time is sent as 15:00.
              Long offset = Long.valueOf(date.getTimezoneOffset());
              offset = (offset * 60L * 1000L);
              
              filetime = filetime+offset;
              Logger.defaultLogger.log(INFO_TAGS, "File date with timezone offset: {0}",filetime);
              
              SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              // The formatted text uses the yyyy-MM-dd HH:mm:ss layout and is sent as strTS.
              lastModifiedDate = sfd.format(filetime);
              Logger.defaultLogger.log(INFO_TAGS, "The date we sent was: {0}", lastModifiedDate);
            }
            
            // Each add shifts later entries right, so indexes 1, 2, 5 and 7 refer to positions
            // after the earlier inserts. The base list must hold at least four entries, or the
            // insert at index 5 or 7 throws IndexOutOfBoundsException.
            List<NameValuePair> nvps = m_parameterHelper.paramtersAsData(URLRequest.RequestURL.EMAIL_TEMPLATE);
            nvps.add(1, new BasicNameValuePair("strLogin", conference_code));
            nvps.add(2, new BasicNameValuePair("authtoken", email_token));
            nvps.add(5, new BasicNameValuePair("strTS", lastModifiedDate));
            nvps.add(7, new BasicNameValuePair("room", response.getSessionIdString()));
            
            for (NameValuePair nvp : nvps)
              Logger.defaultLogger.log(INFO_TAGS, "email req nvp '{0}' -> '{1}'", nvp.getName(), nvp.getValue());
            
            try
            {
                // The response stream goes straight into templateProcessor. Any exception from the
                // request is logged and leaves m_templateResult unchanged.
                m_templateResult = templateProcessor(vm.httpRequester(requestString, nvps));
            }
            catch (Exception e)
            {
                Logger.defaultLogger.logThrown(e,"{0} Unable to get email template",ERROR_TAGS[1]);
            }
            
        }
        else
        {
            Logger.defaultLogger.log(ERROR_TAGS, "There was no token available for validation");
        }
        return m_templateResult;
    }

    /**
     * Parses the template response and stores the invitation text in the email template file.
     * 
     * @return false if the response could not be processed
     */
    public boolean templateProcessor(InputStream path_response)
    {
        try
        {
            // The whole response is read into memory, and the platform line separator is appended
            // after every line, including the last.
            BufferedReader reader = new BufferedReader(new InputStreamReader(path_response));
            StringBuffer template = new StringBuffer("");
            String newLine = System.getProperty("line.separator");
            String line;
            while ((line = reader.readLine()) != null)
            {                             
                    template.append(line + newLine);
            }
            reader.close();
            String xmlString = template.toString();

            Logger.defaultLogger.log(INFO_TAGS, "Template String {0}", xmlString);
            
            // An empty response counts as success and leaves the existing template file untouched.
            if (xmlString.length() < 1)
            {
                Logger.defaultLogger.log(INFO_TAGS, "Got an empty input stream");
                return true;
            }
            
            // The text is turned back into bytes with the platform default charset so the SAX
            // parser can read it as a stream.
            InputStream stream = new ByteArrayInputStream(xmlString.getBytes());

            InputStreamReader ir = new InputStreamReader(stream);
            InputSource source = new InputSource(ir);

            SAXParserFactory spf = SAXParserFactory.newInstance();

            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();

            // do not resolve external entities from the server response
            try
            {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException e)
            {
                Logger.defaultLogger.logThrown(e,"{0} Could not disable external entities",ERROR_TAGS[1]);
            }

            // XMLHandler collects the parsed items, which getResponses returns as a list of
            // DemeterResponse name and message pairs.
            XMLHandler xHandler = new XMLHandler();

            xr.setContentHandler(xHandler);

            xr.parse(source);

            ArrayList<DemeterResponse> responses = (ArrayList<DemeterResponse>) xHandler.getResponses();
            Iterator<DemeterResponse> iterator = responses.iterator();
            
            // open the email template file for writing
            FileOutputStream fos = AppClass.getInstance().openFileOutput("invite_template_demeter"+".txt", Context.MODE_PRIVATE);

            // openFileOutput in MODE_PRIVATE truncates the file, so only values from this response
            // remain; if no item is invitationtext, the file is left empty.
            while (iterator.hasNext())
            {
                DemeterResponse s = iterator.next();            

                String xmlName = s.getResponseName();
                String xmlVal = s.getMessage();
                
                // Only items whose name matches getResponseType(INVITATION_TEXT),
                // "invitationtext", and whose message is not null are written. Several matches are
                // appended in order with no separator between them.
                if(xmlName == DemeterResponse.getResponseType(DemeterResponse.ResponseType.INVITATION_TEXT)){
                  if(xmlVal != null){
                    fos.write(xmlVal.getBytes());
                    xmlString = "xml name: " + xmlName + " value: " + xmlVal;
                    Logger.defaultLogger.log(INFO_TAGS, xmlString);
                  }
                }
            }
            fos.close();
            
        }
        catch (Exception e)
        {
            // Any failure, including a parse error, a read error or a write error, is logged and
            // reported as false.
            Logger.defaultLogger.logThrown(e,"{0} IOException processing XML",ERROR_TAGS[1]);
            return false;
        }

        return true;
    }

    /**
     * Returns the cached template with each line followed by "<br>", so a file holding "Hi" and
     * "Join" on two lines becomes "Hi<br>Join<br>". A missing or unreadable file yields the empty
     * string.
     */
    public String getDefaultTemplate()
    {
        String twol_lines = "";

        File template = AppClass.getInstance().getFileStreamPath("invite_template_demeter.txt");

        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(template));
            StringBuffer two_lines = new StringBuffer("");
            String line;
            while ((line = reader.readLine()) != null)
            {
                two_lines.append(line + "<br>");

                Logger.defaultLogger.log(INFO_TAGS, line);
            }

            twol_lines = two_lines.toString();
            reader.close();
        }
        catch (FileNotFoundException e)
        {
            Logger.defaultLogger.logThrown(e,"{0} Could Not locate the email tempate file",ERROR_TAGS[1]);
        }
        catch (IOException e)
        {
            Logger.defaultLogger.logThrown(e,"{0} Could Not read the email tempate file",ERROR_TAGS[1]);
        }

        return twol_lines;
    }

    /**
     * Reads only the last validation response and makes no request. It returns null when there is
     * no response or the response has no short URL.
     */
    public String getLocalUrl()
    {
        ValidationManagerResponse response = ValidationManager.getInstance().getLastValidationResponse();
        if ((response != null) && (response.getShortUrl()!=null) )
            return response.getShortUrl() ;
        else
            return null;
    }
    
    /**
     * Returns "" when there is no active account. The cached token data for the conference is
     * tried first; a fresh moderator validation runs only when that has no short URL, and the
     * stored validation is dropped afterwards.
     */
    public String getShortUrl()
    {
        String sUrl = "";
        RendavoAccount ra = AccountManager.getInstance().getActiveAccount();
        if (ra != null)
        {
            // These fields must be set before validateAccountForInvites is called, because it
            // reads them instead of taking arguments.
            c_code = ra.getConferenceID();
            pin = ra.getPin();
            
        ValidationManagerResponse response = ValidationManager.getInstance().getTokenData(c_code);
        if (response.getShortUrl()!=null)
        {
          sUrl = response.getShortUrl();
        }
        else
        {
          sUrl = validateAccountForInvites().getShortUrl();
          m_validationResponse = null;
        }
        }        
        
        return sUrl;
        
    }
    
    /**
     * Validates with the c_code and pin fields, using the same flags as getEmailTemplates, and
     * keeps the response in m_validationResponse.
     */
    private ValidationManagerResponse validateAccountForInvites()
    {
      ValidationManager vmanager = ValidationManager.getInstance();

      m_validationResponse = vmanager.validateModerator(c_code, pin, true, false, false, true, null);
      
      return (m_validationResponse);
      
    }
    
    
    /** Logging Tags INFO then ERROR */
    public static final String[] INFO_TAGS = { className, "mm.template.info", "mm.Demeter" };
    /**
     * ERROR_TAGS[1] is also passed as the format argument of the logThrown calls above.
     */
    public static final String[] ERROR_TAGS = { className, "mm.template.error", "mm.Demeter" };

}
