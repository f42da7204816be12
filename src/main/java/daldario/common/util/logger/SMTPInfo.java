package daldario.common.util.logger;

import daldario.common.util.StringUtil;
import daldario.common.util.config.ConfigSource;
import daldario.common.util.config.ConfigUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import net.jcip.annotations.NotThreadSafe;

/**
 * The SMTPInfo class contains information required for sending a message to an
 * SMTP server. The properties are always explicitly set so that the settings
 * stay consistent.
 * 
 */
@NotThreadSafe
public class SMTPInfo
{
    /**
     * A list of Address objects that will be set as the recipients of the email
     * message.
     */
    private ArrayList<Address> m_addresses;

    /**
     * A simple array of address values converted from the list in m_addresses.
     * This is a performance optimization that saves the time for generating the
     * array. It is null until first requested and is reset if new addresses are
     * added.
     */
    private Address[] m_addyCache;

    /** The SMTP properties for this connection */
    private Properties m_props;

    /** Property name for mail.smtp.from */
    static final String s_strFrom = "mail.smtp.from";

    /** Property name for mail.smtp.host */
    static final String s_strHost = "mail.smtp.host";

    /** Property name for mail.smtp.password */
    static final String s_strPassword = "mail.smtp.password";

    /** Property name for mail.smtp.port */
    static final String s_strPort = "mail.smtp.port";

    /** Property name for mail.smtp.subject */
    static final String s_strSubject = "mail.smtp.subject";

    /** Property name for mail.smtp.user */
    static final String s_strUser = "mail.smtp.user";

    /** Property name for mail.smtp.ssl.enable */
    static final String s_strSSL = "mail.smtp.ssl.enable";

    /**
     * A primary part of the MIME type. Example: text.
     */
    private String m_strMIMEPrimaryType;

    /**
     * The sub-type of the MIME type. Example: plain.
     */
    private String m_strMIMESubType;

    /**
     * If the use attachment flag is turned on by setUseAttachment(), then
     * the logger sends a file as an attachment rather than as body text. If
     * false, then the logger simply sends the file as body text. False by default.
     */
    private boolean m_bUseAttachment;

    /** Value for mail.smtp.protocol */
    static final String s_strSMTP = "smtp";

    /**
     * Constructs the SMTP connection information that will be used by the
     * {@link JavaMailTarget} to make the connection and send the email.
     * 
     * @param strHost is the hostname or IP address of the SMTP server.
     * @param iPort is the network port to which the application should
     * connect.
     * @param strUser is the name that must be used in the AUTHENTICATE command.
     * @param strPassword is the password that must be used in the AUTHENTICATE
     * command.
     * @param strSubject is the subject of the email.
     * @param strFrom is the string that is placed as the "From:" text in the
     * email message.
     * @param strRecipients are the email addresses to whom the email message
     * will be sent. The addresses must be semicolon-delimited.
     * @param bUseSSL is true if this code must connect with SSL enabled.
     */
    public SMTPInfo(String strHost, int iPort, String strUser,
        String strPassword, String strSubject, String strFrom,
        String strRecipients, boolean bUseSSL)
    {
        // Validate the input.
        if (StringUtil.hasChars(strHost) == false) {
            // The host is the only required value. Other strings are defaulted below.
            throw new IllegalArgumentException(
                "strHost cannot be null or empty");
        }

        // Replace null strings with an empty string.
        String strUserOrEmpty = (strUser == null) ? "" : strUser;
        // Properties rejects null values with a NullPointerException, so null user, password and
        // subject become empty strings.
        String strPasswordOrEmpty = (strPassword == null) ? "" : strPassword;
        String strSubjectOrEmpty = (strSubject == null) ? "" : strSubject;

        // Construct the properties set.
        m_props = new Properties();
        m_props.setProperty(s_strHost, strHost);
        // The port is stored as text with no range check. For example, 587 becomes "587".
        m_props.setProperty(s_strPort, "" + iPort);
        m_props.setProperty(s_strUser, strUserOrEmpty);
        m_props.setProperty(s_strPassword, strPasswordOrEmpty);
        m_props.setProperty(s_strSubject, strSubjectOrEmpty);
        // strFrom is not defaulted, so it must not be null or setProperty throws.
        m_props.setProperty(s_strFrom, strFrom);
        m_props.setProperty(s_strSSL, bUseSSL ? "true" : "false");

        // Initialize the address structures then add the addresses
        // specified by the caller.
        m_addresses = new ArrayList<Address>();
        m_addyCache = null;
        // strRecipients must not be null, because appendAddresses() splits it without a null
        // check.
        appendAddresses(strRecipients);

        // Set the MIME type to a reasonable default. See setMIMEType()
        // for more information.
        m_strMIMEPrimaryType = "text";
        m_strMIMESubType = "plain";
        
        // Assume that inline text will be used.
        m_bUseAttachment = false;
    }

    //----------------------------------------------------------------------------

    /**
     * Constructs the SMTP connection information that will be used by the
     * {@link JavaMailTarget} to make the connection and send the email.
     * 
     * @param cs is the configuration source from which to extract the SMTP information.
     * @param strSection is the section in the configuration source which contains the settings.
     * @throws IOException if there is a problem loading the SMTP information.
     */
    public SMTPInfo(ConfigSource cs, String strSection)
       throws IOException
    {
        // Read the SMTP information and throw an IOException for any problems.
        String strHost = ConfigUtil.getValueString(cs, strSection, "smtp.host", null);
        // The host defaults to null so that a missing setting fails the check below with an
        // IOException.
        String strUser = ConfigUtil.getValueString(cs, strSection, "smtp.user", "");
        String strPassword = ConfigUtil.getValueString(cs, strSection, "smtp.password", "");
        String strFrom = ConfigUtil.getValueString(cs, strSection, "smtp.from", "");
        String strRecipients = ConfigUtil.getValueString(cs, strSection, "smtp.recipients", "");
        String strSubject = ConfigUtil.getValueString(cs, strSection, "smtp.subject", "Logger Alert");
        if (StringUtil.hasChars(strHost) == false) {
            throw new IOException("strHost cannot be null or empty");
        }
        boolean bUseSSL = ConfigUtil.getValueBool(cs, strSection, "smtp.ssl", false);

        // Initialize the port to a default value if the port value isn't present in the config data.
        String strDefPort;
        // With no smtp.port setting, SSL defaults to 465 and plain SMTP to 25. An explicit port
        // always wins.
        if (bUseSSL) {
            strDefPort = "465";
        }
        else {
            strDefPort = "25";
        }
        String strPort = ConfigUtil.getValueString(cs, strSection, "smtp.port", strDefPort);

        // Create the properties object and initialize it with the information.
        m_props = new Properties();
        m_props.setProperty(s_strHost, strHost);
        m_props.setProperty(s_strPort, strPort);
        m_props.setProperty(s_strUser, strUser);
        m_props.setProperty(s_strPassword, strPassword);
        m_props.setProperty(s_strSubject, strSubject);
        m_props.setProperty(s_strFrom, strFrom);
        m_props.setProperty(s_strSSL, bUseSSL ? "true" : "false");

        // Load the setting for the use attachment flag.
        m_bUseAttachment = ConfigUtil.getValueBool(cs, strSection, "smtp.use_attachment", false);
        
        // Initialize the address structures then add the configured
        // recipient addresses.
        m_addresses = new ArrayList<Address>();
        m_addyCache = null;
        appendAddresses(strRecipients);
        
        // Set the MIME type to a reasonable default. See setMIMEType()
        // for more information.
        m_strMIMEPrimaryType = "text";
        m_strMIMESubType = "plain";
    }
    
    //----------------------------------------------------------------------------

    /**
     * Append the set of email addresses to the list of destination addresses.
     * 
     * @param strAddresses is the string of addresses delimited by semicolons.
     * For example: "a@host.example;c@host.example".
     */
    private void appendAddresses(String strAddresses)
    {
        // Invalidate the cache so that the next call to getAddresses() will
        // update it.
        m_addyCache = null;

        // Split the string, which must be semicolon delimited.
        String[] arrStr = strAddresses.split(";");
        for (int i = 0; i < arrStr.length; i++) {

            // Add this individual recipient.
            try {
                Address addy = new InternetAddress(arrStr[i]);
                m_addresses.add(addy);
            }
            catch (AddressException ex) {
                // A bad address is logged and skipped. The remaining addresses in the string are
                // still added.
                Object[] params = { arrStr[i] };
                Logger.s_def.log(LoggerKeywords.EXCEPTION, ex,
                        "Invalid recipient email address: {0}", params);
            }
        }
    }

    //----------------------------------------------------------------------------

    /**
     * Add recipients to the list of addresses that receive the email.
     * 
     * @param strRecipients is the email address string to append to the list of
     * recipients. Multiple addresses are delimited by a semicolon (;).
     * @throws IllegalArgumentException if strRecipients is null.
     */
    public void addRecipients(String strRecipients)
    {
        // Ensure that we were not passed a null email address.
        if (strRecipients == null) {
            // Addresses are only appended. There is no way to remove a recipient.
            throw new IllegalArgumentException("strRecipients cannot be null");
        }

        // Append the email addresses to the list of addresses.
        appendAddresses(strRecipients);
    }
    
    //----------------------------------------------------------------------------

    /**
     * Set the value of a particular property.
     * 
     * @param strKeyName is the key name to modify in the property list.
     * @param strValue is the value to set at the key.
     */
    public void setProperty(String strKeyName, String strValue)
    {
        // Can overwrite any value set by a constructor, such as the port or host. A null key or
        // value throws.
        m_props.setProperty(strKeyName, strValue);
    }
    
    //----------------------------------------------------------------------------

    /**
     * Access the properties object.
     * 
     * @return the Properties object which is modifiable. The object should
     * not be modified directly by the calling code for data safety; use one of
     * the modifying methods.
     */
    Properties getProps()
    {
        // The live Properties object is returned, so changes made through it affect later sends.
        return m_props;
    }

    //----------------------------------------------------------------------------

    /**
     * Access the list of recipient addresses for the email message.
     * 
     * @return the array of recipient email address objects.
     */
    Address[] getAddresses()
    {
        // If the cache is null, then reset it by converting the list of
        // addresses to a simple array.
        if (m_addyCache == null) {
            // The same array is returned until addresses change, so callers share it and must not
            // modify it.
            m_addyCache = m_addresses
                    .toArray(new Address[m_addresses.size()]);
        }

        // Return the cache.
        return m_addyCache;
    }

    //----------------------------------------------------------------------------

    /**
     * Modify the setting for the primary type, sub type of the MIME type for
     * the Java Mail connection.
     * 
     * @param strPrimaryType is the primary type for the MIME type.
     * @param strSubType is the sub type of the MIME type.
     */
    public void setMIMEType(String strPrimaryType,  String strSubType)
    {
        // Ensure that the type values are not empty.
        if (StringUtil.hasChars(strPrimaryType) == false) {
            // Both parts are required, so getMIMEType() always produces a "primary/sub" string.
            throw new IllegalArgumentException("strPrimaryType cannot be null or empty");
        }
        if (StringUtil.hasChars(strSubType) == false) {
            throw new IllegalArgumentException("strSubType cannot be null or empty");
        }

        // Set the given values as the primary parts of the MIME type.
        m_strMIMEPrimaryType = strPrimaryType;
        m_strMIMESubType = strSubType;
    }

    //----------------------------------------------------------------------------

    /**
     * Return the current setting of the MIME type for the target.
     * 
     * @return the MIME type for this target. Primary and subtype are separated 
     * with a slash (/). The default values are text/plain.
     */
    String getMIMEType()
    {
        // For example, the defaults give "text/plain".
        return m_strMIMEPrimaryType + '/' + m_strMIMESubType;
    }

    //-----------------------------------------------------------------------------

    /**
     * Get the MIME sub type.
     * 
     * @return the MIME sub type [plain].
     */
    String getMIMESubType()
    {
        return m_strMIMESubType;
    }

    //-----------------------------------------------------------------------------

    /**
     * Enable the logger to send email alerts as attachments. 
     * 
     * @param bUseAttachment is true if the email should have an attachment,
     * false otherwise.
     */
    public void setUseAttachment(boolean bUseAttachment)
    {
        m_bUseAttachment = bUseAttachment;
    }
    
    //-----------------------------------------------------------------------------

    /**
     * Check to see if the use attachment flag has been set.
     * 
     * @return true if the email should have an attachment, false otherwise.
     */

    public boolean getUseAttachment()
    {
        return m_bUseAttachment;
    }
}
