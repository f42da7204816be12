/*
 * Sends each formatted log entry as its own email over SMTP. Both constructors build a JavaMail
 * session from the SMTPInfo properties and switch the formatter to CRLF line breaks. For each
 * entry, write opens a fresh transport connection, wraps the text in the formatter's header and
 * footer, and sends one message to every configured recipient. The class registers itself as
 * connection and transport listener on each transport, so delivery results and close events come
 * back through the listener methods, which report to the default logger. The session and the
 * current transport are shared mutable fields, and the class is marked not thread-safe.
 */
package daldario.common.util.logger;

import daldario.common.util.config.ConfigSource;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class LogTargetSMTP extends LogTarget implements ConnectionListener, TransportListener {

	/**
	 * Package-visible key names for the SMTP settings of a target section.
	 */
	static final String S_KEY_SMTP_FROM = "smtp.from";
	static final String S_KEY_SMTP_HOST = "smtp.host";
	static final String S_KEY_SMTP_PASSWORD = "smtp.password";
	static final String S_KEY_SMTP_PORT = "smtp.port";
	static final String S_KEY_SMTP_RECIPIENTS = "smtp.recipients";
	static final String S_KEY_SMTP_SSL = "smtp.ssl";
	static final String S_KEY_SMTP_SUBJECT = "smtp.subject";
	static final String S_KEY_SMTP_USER = "smtp.user";
	static final String S_KEY_SMTP_USE_ATTACHMENT = "smtp.use_attachment";

	private final SMTPInfo m_info;
	
	/**
	 * Built once from the SMTPInfo properties; write also reads the subject and sender address
	 * from it.
	 */
	private Session m_session;
	/**
	 * Null whenever no connection is held; getTransport sets it and closeTransport clears it.
	 */
	private Transport m_transport;
	
	public LogTargetSMTP(SMTPInfo info, LogFilter filter, LogFormatter formatter) {
		super(filter, formatter);
		
		// The null check can only run after the super call, which Java requires to come first.
		if(info == null) {
			throw new IllegalArgumentException("info cannot be null");
		}

		m_info = info;
		
		Properties props = info.getProps();
		m_session = Session.getInstance(props);
		m_transport = null;

		// Formatted lines end in CRLF, the line break used in mail message text.
		formatter.setNewline("\r\n");
	}

	public LogTargetSMTP(ConfigSource cs, String strSection) throws IOException {
		super(cs, strSection);

		m_info = new SMTPInfo(cs, strSection);

		Properties props = m_info.getProps();
		m_session = Session.getInstance(props);
		m_transport = null;
		
		// The formatter built from config gets the same CRLF line ending.
		getFormatter().setNewline("\r\n");
	}
	
	/**
	 * Returns a newly connected transport, or null if connecting failed, using the host, port,
	 * user and password from the mail.smtp properties.
	 */
	private Transport getTransport() {
		if(m_transport != null) {
			// Attempt to close the current transport so we can create a new one
			closeTransport();
		}
		
		// closeTransport always leaves m_transport null, so this block runs on every call and each
		// call opens a new connection.
		if(m_transport == null) {

			String strHost = null;
			String strUser = null;
			String strPassword = null;
			int iPort = 0;
			
			Properties props = m_info.getProps();

			try {
				strHost = props.getProperty("mail.smtp.host");
				// A missing port property also makes parseInt throw NumberFormatException, so an
				// absent port and a non-numeric one both end in the port error below.
				iPort = Integer.parseInt(props.getProperty("mail.smtp.port"));
				strUser = props.getProperty("mail.smtp.user");
				strPassword = props.getProperty("mail.smtp.password");

				m_transport = m_session.getTransport("smtp");
				// Listeners are added before connect, so this connection's opened event is
				// delivered here.
				m_transport.addConnectionListener(this);
				m_transport.addTransportListener(this);
				
				m_transport.connect(strHost, iPort, strUser, strPassword);
			}
			catch(NoSuchProviderException e1) {
				Logger.s_def.log("logger.exception", e1, "SMTP provider not installed.", null);

				// Each failure path closes and nulls the transport, so getTransport returns null
				// and write logs that it is not connected.
				closeTransport();
			}
			catch(MessagingException e2) {
				// The password is masked so it never reaches the log
				Object[] params = { strHost, iPort, strUser, "****" };
				Logger.s_def.log("logger.exception", e2, "Exception connecting to SMTP server. host={0}, port={1}, user={2}, pw={3}.", params);

				closeTransport();
			}
			catch(NumberFormatException e3) {
				// The raw property text is logged, because iPort still holds 0 when parsing fails.
				Object[] params = { props.getProperty("mail.smtp.port") };
				Logger.s_def.log("logger.exception", e3, "+Invalid port specified for SMTP server. port={0}", params);

				closeTransport();
			}
			catch(Exception e) {
				Logger.s_def.log("logger.exception", e, "Exception connecting.", null);

				closeTransport();
			}
			
		}

		return m_transport;
	}

	/**
	 * The finally block nulls the field even when close or listener removal throws, so a failed
	 * close never leaves a stale transport behind.
	 */
	private void closeTransport() {
		if(m_transport != null) {
			try {
				m_transport.close();
				m_transport.removeConnectionListener(this);
				m_transport.removeTransportListener(this);
			}
			catch(Exception e) {
				Logger.s_def.log("logger.exception", e, "Exception while closing SMTP transport.", null);
			}
			finally {
				m_transport = null;
			}
		}
	}
	
	@Override
	protected void closeTarget() {
		closeTransport();
	}

	@Override
	protected void write(String str, LogRecord rec) {
		// Each entry gets its own connection, which is ended on the next write or in closeTarget.
		Transport trans = getTransport();
		
		// If connecting failed, the entry is dropped and only an error goes to the default logger.
		if(trans != null && trans.isConnected()) {

			LogFormatter formatter = getFormatter();

			String strHeader = formatter.getHeader();
			String strFooter = formatter.getFooter();
			
			StringBuilder sb = new StringBuilder();
			
			// Header and footer wrap every single entry, since each entry is a separate email; a
			// null header or footer is skipped.
			if(strHeader != null) {
				sb.append(strHeader);
			}

			sb.append(str);

			if(strFooter != null) {
				sb.append(strFooter);
			}
			
			// The same array is set as the TO header and passed to sendMessage, which delivers to
			// the addresses it is given.
			Address[] arrRecipients = m_info.getAddresses();

			try {
				MimeMessage msg = new MimeMessage(m_session);

				msg.setRecipients(Message.RecipientType.TO, arrRecipients);
				msg.setSubject(m_session.getProperty("mail.smtp.subject"), "utf-8");
				// An unparsable sender address throws AddressException, a MessagingException
				// subclass, which the first catch handles.
				msg.setFrom(new InternetAddress(m_session.getProperty("mail.smtp.from")));
				msg.setSentDate(new Date());
				
				if(m_info.getUseAttachment()) {
					// With attachments on, the text body gets the file name alert.log, so mail
					// clients can show it as an attached file.
					msg.setFileName("alert.log");
				}
				
				// The third argument is the MIME subtype, so the content type becomes text/ plus
				// that subtype, with UTF-8 encoding.
				msg.setText(sb.toString(), "utf-8", m_info.getMIMESubType());

				trans.sendMessage(msg, arrRecipients);
			}
			catch (MessagingException e) {
				// A send failure leaves the transport open; the next write closes it anyway.
				Logger.s_def.log("logger.exception", e, "Exception while sending SMTP email.", null);
			}
			catch(IllegalStateException e2) {
				// IllegalStateException means the transport is not connected, so it is closed and
				// dropped.
				Logger.s_def.log("logger.exception", e2, "Exception while sending SMTP email. Not connected.", null);

				closeTransport();
			}
		}
		else {
			Logger.s_def.log("logger.error", "Error while sending SMTP email. Not connected.");
		}
			
	}

	// ConnectionListener methods
	// ==========================
	
	public void closed(ConnectionEvent e) {
		// Drops the transport reference when the current connection reports that it closed.
		Logger.s_def.log("logger.enter", "ENTERING LogTargetSMTP 'closed' method. Event={0}", e.toString());
		// The identity check ignores close events from a transport that was already replaced or
		// cleared.
		if(e.getSource() == m_transport) {
			closeTransport();
		}
	}
	
	public void disconnected(ConnectionEvent e) {
		// Disconnect and open events are only traced and do not change m_transport.
		Logger.s_def.log("logger.enter", "ENTERING LogTargetSMTP 'disconnected' method. Event={0}", e.toString());
	}
	
	
	public void opened(ConnectionEvent e) {
		Logger.s_def.log("logger.enter", "ENTERING LogTargetSMTP 'opened' method. Event={0}", e.toString());
	}

	// Transport listener methods
	// ==========================
	
	public void messageDelivered(TransportEvent e) {

		// Each valid address the message reached is reported at info level; a null array logs
		// nothing.
		Address[] addresses = e.getValidSentAddresses();

		if(addresses != null) {
			for(int i = 0; i < addresses.length; i++) {
				Logger.s_def.log("logger.info", "Logger sent SMTP email to address {0}", addresses[i]);
			}
		}	
	}

	public void messageNotDelivered(TransportEvent e) {

		Logger.s_def.log("logger.enter", "ENTERING LogTargetSMTP 'messageNotDelivered' method. Event={0}", e.toString());

		// Rejected addresses and valid addresses that were not sent are both reported as errors.
		Address[] addresses = e.getInvalidAddresses();
	
		if(addresses != null) {
			for(int i = 0; i < addresses.length; i++) {
				Logger.s_def.log("logger.error", "SMTP email not delivered for invalid address {0}", addresses[i]);
				
			}
		}	
		
		addresses = e.getValidUnsentAddresses();
		
		if(addresses != null) {
			for(int i = 0; i < addresses.length; i++) {
				Logger.s_def.log("logger.error", "SMTP email not delivered for valid address {0}", addresses[i]);
			}
		}

	}

	public void messagePartiallyDelivered(TransportEvent e) {

		Logger.s_def.log("logger.enter", "ENTERING LogTargetSMTP 'messagePartiallyDelivered' method. Event={0}", e.toString());

		// Partial delivery reports the same two address groups as messageNotDelivered, but at
		// warning level.
		Address[] addresses = e.getInvalidAddresses();
	
		if(addresses != null) {
			for(int i = 0; i < addresses.length; i++) {
				Logger.s_def.log("logger.warning", "SMTP email partially delivered for invalid address {0}", addresses[i]);
			}
		}	
		
		addresses = e.getValidUnsentAddresses();
		
		if(addresses != null) {
			for(int i = 0; i < addresses.length; i++) {
				Logger.s_def.log("logger.warning", "SMTP email partially delivered for valid address {0}", addresses[i]);
			}
		}
	}
}
