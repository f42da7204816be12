/*
 * Connects to the Atlas conferencing service as moderator for one account, counts the remote
 * participants waiting to join, and reports each count to a listener. checkWaitingRoom runs on a
 * new thread: it skips when an active validation already targets this conference or a stored
 * per-conference lockout is under two minutes old; otherwise it starts a 90-second timer and
 * phase1. phase1 validates on another thread, then on the handler thread copies the returned flags
 * onto the stored account and calls phase2 to connect. Atlas callbacks keep lists of main-room and
 * waiting-room sessions and recount through setWaitingCount. finish tears the connection down and
 * posts the finished callback, which clears the listener; setAccount must come before
 * checkWaitingRoom because several paths dereference the account.
 */
package com.rendavo.android.mobileassistant.models.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.RequestParameters;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;

import daldario.log.Logger;
import daldario.atlas3ccl.Atlas;
import daldario.atlas3ccl.AtlasListener;
import daldario.atlas3ccl.ClientSession;
import daldario.atlas3ccl.ClientSessionListener;
import daldario.atlas3ccl.ClientType;
import daldario.atlas3ccl.ConnectionParams;
import daldario.atlas3ccl.Property;
import daldario.atlas3ccl.Session;
import daldario.atlas3ccl.SessionListener;
import daldario.atlas3ccl.UserGroup;
import daldario.atlas3ccl.UserGroupListener;
import daldario.atlas3ccl.protocol.ApplicationMessage;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Reason;
import daldario.atlas3ccl.protocol.Result;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WaitingRoomChecker implements AtlasListener, ClientSessionListener, SessionListener, UserGroupListener
{
  /**
   * Callbacks are posted through m_handler, so they run on the handler's thread; a true return
   * from onWaitingRoomCheckTimeOut starts another full timeout period, and false ends the check.
   */
  public interface IWaitingRoomCheckerListener
  {
    /** gets sent when the check setup is complete */
    public void onWaitingRoomCheckSetup(WaitingRoomChecker checker);

    /** gets sent when the timer times out */
    public boolean onWaitingRoomCheckTimeOut(WaitingRoomChecker checker);

    /** gets sent when the check is skipped */
    public void onWaitingRoomCheckSkip(WaitingRoomChecker checker);

    /** gets sent when the check results change */
    public void onWaitingRoomCheckUpdate(WaitingRoomChecker checker, WaitingRoomCheckResult result);

    /** gets sent when the check is finished */
    public void onWaitingRoomCheckFinished(WaitingRoomChecker checker);
  }

  private static final String className = WaitingRoomChecker.class.getSimpleName();
  /**
   * Tag sets passed to the logger; INFO_TAGS marks connection and membership-removal events,
   * DEBUG_TAGS the rest.
   */
  private static final String[] DEBUG_TAGS = new String[]
  { className, "mm.waitingRoomChecker.debug", "mm.debug" };
  private static final String[] INFO_TAGS = new String[]
  { className, "mm.waitingRoomChecker.info", "mm.info" };
  /**
   * Milliseconds: 120000 ms is two minutes, compared against the stored lock timestamp.
   */
  private static final long WAITING_ROOM_CHECKER_LOCKOUT_PERIOD = 120000;
  /**
   * Seconds: used both as the timeout delay and as the pool thread's keep-alive.
   */
  private static final int WAITING_ROOM_CHECKER_TIMEOUT_PERIOD = 90;
  /**
   * The conference ID is appended to this prefix to form one preference key per conference.
   */
  private static final String WAITING_ROOM_CHECKER_TIMEOUT_PREF_NAME = "waitingRoomCheckerTimeOutPref|";
  private static final String WAITING_ROOM_CHECKER_PREFERENCE = "WaitingRoomCheckerPreference";
  private static final boolean _USE_ATLAS_SHUTDOWN = true;
  /**
   * One thread is enough because each timer task only posts a runnable to the handler.
   */
  private static final int THREADS_IN_POOL = 1;

  /**
   * Returns true only when a positive timestamp stored for this conference is no more than 120000
   * ms old; e.g. stored 1,000,000 and now 1,100,000 gives 100,000, so locked, while now 1,130,000
   * gives 130,000, so unlocked. A null or empty ID is never locked.
   */
  public static boolean getWaitingRoomCheckerLockState(String conferenceID)
  {
    if (conferenceID == null || conferenceID.length() == 0)
    {
      return false;
    }

    boolean lockedOut = false;
    long now = (new Date()).getTime();
    String PrefName = WAITING_ROOM_CHECKER_TIMEOUT_PREF_NAME + conferenceID;
    SharedPreferences pref = AppClass.getInstance().getSharedPreferences(WAITING_ROOM_CHECKER_PREFERENCE, Context.MODE_PRIVATE);

    // -1 means no entry and stays -1 when the stored value has the wrong type, so the check
    // reports unlocked.
    long lastTime = -1;
    try
    {
      lastTime = pref.getLong(PrefName, -1);
    }
    catch (ClassCastException ex)
    {
      // A wrongly typed entry is removed so later reads stop throwing and the next lock can write
      // a long.
      Editor editor = pref.edit();
      editor.remove(PrefName);
      editor.commit();
    }
    if (lastTime > 0)
    {
      if ((now - lastTime) <= WAITING_ROOM_CHECKER_LOCKOUT_PERIOD)
      {
        lockedOut = true;
      }
    }

    return lockedOut;
  }

  /**
   * Stores the current time as the lock start for this conference; commit writes synchronously.
   * Null or empty IDs are ignored.
   */
  public static void setWaitingRoomCheckerLock(String conferenceID)
  {
    if (conferenceID == null || conferenceID.length() == 0)
    {
      return;
    }

    long now = (new Date()).getTime();
    String PrefName = WAITING_ROOM_CHECKER_TIMEOUT_PREF_NAME + conferenceID;

    Editor e = AppClass.getInstance().getSharedPreferences(WAITING_ROOM_CHECKER_PREFERENCE, Context.MODE_PRIVATE).edit();
    e.putLong(PrefName, now);
    e.commit();
    Logger.defaultLogger.log(DEBUG_TAGS, "locking the waiting room checking for account:" + conferenceID);
  }

  public WaitingRoomChecker()
  {
    // With core-thread timeout enabled, the single pool thread ends after 90 idle seconds instead
    // of lingering.
    m_timeOutScheduler.setKeepAliveTime(WAITING_ROOM_CHECKER_TIMEOUT_PERIOD, TimeUnit.SECONDS);
    m_timeOutScheduler.allowCoreThreadTimeOut(true);
  }

  /**
   * Filled in by onUserGroupCreated from the moderator and presenter group IDs.
   */
  private String m_presenterUserGroupID = null;
  private String m_moderatorUserGroupID = null;

  /**
   * Volatile because the worker threads, the timer thread and the handler thread all read and
   * write these.
   */
  private volatile IWaitingRoomCheckerListener m_listener = null;
  private volatile ValidationManagerResponse m_response = null;
  private volatile RendavoAccount m_account = null;
  private volatile Atlas m_atlas = null;
  private volatile WaitingRoomCheckResult m_result = null;

  /**
   * m_isActive runs from checkWaitingRoom until skip or finish; m_isSetup turns true once
   * setupComplete runs; m_isExpired is set by skip, by the timer and by timeout.
   */
  private volatile boolean m_isExpired = false;
  private volatile boolean m_isSetup = false;
  private volatile boolean m_isActive = false;
  private int m_count = 0;
  /**
   * m_clientSessions is rebuilt on every recount; m_mainSessions holds remote Main Room sessions;
   * m_waitingSessions holds every Waiting Room session seen.
   */
  private ArrayList<ClientSession> m_clientSessions = new ArrayList<ClientSession>();
  private ArrayList<ClientSession> m_mainSessions = new ArrayList<ClientSession>();
  private ArrayList<ClientSession> m_waitingSessions = new ArrayList<ClientSession>();

  /**
   * A no-argument Handler binds to the constructing thread's Looper, so the checker must be built
   * on a Looper thread or the constructor throws.
   */
  private Handler m_handler = new Handler();
  /**
   * Guards phase1 against starting a second validation thread; finish resets it.
   */
  private Thread m_thread = null;

  volatile ScheduledThreadPoolExecutor m_timeOutScheduler = new ScheduledThreadPoolExecutor(THREADS_IN_POOL);

  public void setAccount(RendavoAccount account)
  {
    m_account = account;
  }

  public WaitingRoomCheckResult getResult()
  {
    return m_result;
  }

  /**
   * The conflict and lock checks run off the caller's thread; m_isActive is set first so a timer
   * firing later knows the check is live.
   */
  public void checkWaitingRoom()
  {
    new Thread(new Runnable()
    {

      @Override
      public void run()
      {
        m_isActive = true;

        // first we check for existing conflicting connections
        if (isConnectionConflicting() || isAccountCheckingLocked())
        {
          // if any we back off and bail
          skipWaitingRoomCheck();
        }
        else
        {
          // otherwise we start our timer
          startTimer(WAITING_ROOM_CHECKER_TIMEOUT_PERIOD);

          // and begin our phase 1
          phase1();
        }
      }

    }).start();
  }

  @Override
  public String toString()
  {
    // Yields, e.g., "WaitingRoomCheck:12345:active:setup:unexpired:"; "setup" appears while setup
    // is not yet done.
    String active = m_isActive ? "active" : "inactive";
    String setup = m_isSetup ? "done" : "setup";
    String expired = m_isExpired ? "expired" : "unexpired";

    return m_account != null ? String.format("WaitingRoomCheck:%s:%s:%s:%s:", m_account.getConferenceID(), active, setup, expired) : new String(
        "null account");

  }

  public void setListener(IWaitingRoomCheckerListener listener)
  {
    m_listener = listener;
  }

  /**
   * The delay elapses on the pool thread, then work hops to the handler so timeout and listener
   * calls run there; a timer firing after the check stopped only marks it expired.
   */
  private void startTimer(int timeout)
  {
    m_timeOutScheduler.schedule(new Runnable()
    {

      @Override
      public void run()
      {

        m_handler.post(new Runnable()
        {

          @Override
          public void run()
          {
            if (m_isActive)
            {
              timeout();
            }
            else
            {
              m_isExpired = true;
            }
          }
        });
      }
    }, timeout, TimeUnit.SECONDS);
  }

  /**
   * With no listener, or a listener returning false, the check expires and finishes; a true return
   * re-arms the timer.
   */
  public void timeout()
  {
    if (m_listener != null)
    {
      if (m_listener.onWaitingRoomCheckTimeOut(this))
      {
        startTimer(WAITING_ROOM_CHECKER_TIMEOUT_PERIOD);
      }
      else
      {
        m_isExpired = true;
        finish();
      }
    }
    else
    {
      m_isExpired = true;
      finish();
    }
  }

  /**
   * True when MeetingControl's active validation has this account's conference code, meaning the
   * app already holds that conference.
   */
  public boolean isConnectionConflicting()
  {
    ValidationManagerResponse validationResp = MeetingControl.getInstance().getActiveValidation();
    if (validationResp != null && validationResp.getConfCode().equals(m_account.getConferenceID()))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * A missing account counts as locked, so the check is skipped.
   */
  public boolean isAccountCheckingLocked()
  {
    if (m_account != null)
    {
      return getWaitingRoomCheckerLockState(m_account.getConferenceID());
    }
    else
    {
      return true;
    }
  }

  public RendavoAccount getAccount()
  {
    return m_account;
  }

  public ValidationManagerResponse getResponse()
  {
    return m_response;
  }

  public boolean isActive()
  {
    return m_isActive;
  }

  public boolean isExpired()
  {
    return m_isExpired;
  }

  public boolean isSetup()
  {
    return m_isSetup;
  }

  /**
   * Runs its body once, since m_isSetup gates it; the setup callback is posted, not called inline.
   */
  public void setupComplete()
  {
    if (!m_isSetup)
    {
      m_isSetup = true;
      m_handler.post(new Runnable()
      {

        @Override
        public void run()
        {
          if (m_listener != null)
          {
            m_listener.onWaitingRoomCheckSetup(WaitingRoomChecker.this);
          }
        }
      });
    }

  }

  /**
   * Does not call finish, so no Atlas teardown and no finished callback follow; the listener hears
   * only onWaitingRoomCheckSkip.
   */
  public void skipWaitingRoomCheck()
  {
    m_isActive = false;
    m_isExpired = true;
    Logger.defaultLogger.log(DEBUG_TAGS, "skipWaitingRoomCheck *skipping*");
    m_handler.post(new Runnable()
    {

      @Override
      public void run()
      {
        if (m_listener != null)
        {
          m_listener.onWaitingRoomCheckSkip(WaitingRoomChecker.this);
        }
      }
    });

  }

  /**
   * Validation, a network call, runs on its own thread; the result is handled on the handler
   * thread, where account edits and connecting happen.
   */
  private void phase1()
  {
    if (m_thread == null)
    {
      m_thread = new Thread(new Runnable()
      {

        @Override
        public void run()
        {
          final ValidationManagerResponse response = validateAccount(m_account);

          m_handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              // BAD_CLIENT ends the check; results numerically below VERIFICATION_FAILED are
              // treated as passing, and anything else, or no response, finishes.
              if (response != null && response.getValidationResult() == ValidationManager.BAD_CLIENT)
              {
                finish();
              }
              else if (response != null && response.getValidationResult() < ValidationManager.VERIFICATION_FAILED)
              {
                String conferenceCode = response.getConfCode();
                // The account is looked up again by the response's conference code and the fresh
                // copy is updated and saved; if none is found the check finishes without
                // connecting.
                RendavoAccount account = AccountManager.getInstance().findAccountByConferenceCode(conferenceCode);
                if (account != null)
                {
                  account.setDualPasscodeEnabledFlag(response.getDualPasscodeEnabled());
                  account.setSecurityEnabled(response.getSecurityEnabled());
                  account.setPacRequired(response.getPhonePacEnabled());
                  account.setPac2Required(response.getPhonePac2Enabled());
                  account.setPasswordRequired(response.getPasswordRequired());
                  account.setWifiRequired(response.getWifiRequired());
                  account.setBackgroundColor(response.getBackgroundColor());
                  account.setLogoPath(response.getLogoPath());
                  account.setVoipEnabledFlag(response.getVoipEnabled());
                  account.setBrandingEnabled(response.getBrandingEnabled());
                  AccountManager.getInstance().editAccount(account);
                  phase2(response);
                }
                else
                {
                  finish();
                }
              }
              else
              {
                // validation failed, so we finish
                finish();
              }
            }
          });
        }
      });
      m_thread.start();
    }
  }

  private ValidationManagerResponse validateAccount(RendavoAccount account)
  {
    String id = account.getConferenceID();
    String pin = account.getPin();
    // Validates as moderator using the account's conference ID and PIN.
    return ValidationManager.getInstance().validateModerator(id, pin, true, false, false, false, null);
  }

  /**
   * Sends a session.disconnect_clientsession message naming this client's own session ID with
   * conn_type 3, then shuts Atlas down; send errors are swallowed so shutdown still runs.
   */
  public void disconnectSelf()
  {
    if (m_atlas != null && m_atlas.getClientSession() != null && m_atlas.getSession() != null)
    {
      String selfId = m_atlas.getClientSession().getId();
      Map<String, Object> args = new HashMap<String, Object>();
      args.put("csid", selfId);
      args.put("conn_type", 3);
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("session.disconnect_clientsession", args);

      try
      {
        ApplicationMessage message = m_atlas.createApplicationMessage(map, null, null);
        m_atlas.getClientSession().sendMessage(message);
      }
      catch (Exception e)
      {

      }

      m_atlas.shutdown();
    }
  }

  private void shutdownAtlas()
  {
    if (m_atlas != null)
    {
      disconnectSelf();

      // Detaches this object from Atlas, the client session and the session, then nulls m_atlas so
      // a repeated finish skips teardown.
      m_atlas.removeListener(this);
      if (m_atlas.getClientSession() != null)
      {
        m_atlas.getClientSession().removeListener(this);
      }
      if (m_atlas.getSession() != null)
      {
        m_atlas.getSession().removeListener(this);
      }

      m_atlas.shutdown();
      m_atlas = null;
    }
  }

  public void finish()
  {
    // Calling setupComplete first posts any pending setup callback ahead of the finished callback
    // on the same handler, so the listener never sees finish before setup.
    setupComplete();

    shutdownAtlas();

    m_thread = null;
    m_isActive = false;
    m_handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (m_listener != null)
        {
          // The listener is cleared after its first finished callback, so later finish calls
          // notify nobody and skip removing the stored validation data.
          m_listener.onWaitingRoomCheckFinished(WaitingRoomChecker.this);
          m_listener = null;
          
          ValidationManager vManager = ValidationManager.getInstance();
          vManager.removeStoredAccountData(m_account.getConferenceID());
        }
      }
    });
  }

  public void cancel()
  {
    if (m_atlas != null)
    {
      m_atlas.shutdown();
    }
    // Marking setup done first keeps finish's setupComplete from posting a setup callback for a
    // cancelled check.
    m_isSetup = true;
    finish();
  }

  private void phase2(ValidationManagerResponse response)
  {
    String serviceName = response.getServerTargetName();
    String token = response.getServerTokenString();
    String sessionId = response.getSessionIdString();

    // All three values are needed to connect; if any is null the check finishes.
    if (!(serviceName != null && token != null && sessionId != null))
    {
      Logger.defaultLogger.log(INFO_TAGS, "connectToAtlas- fatal arg null error, aborting connect");
      finish();
      return;
    }

    m_response = response;

    /* Protect against dup sessions */
    final CommunicationManager commMgr = CommunicationManager.getInstance();
    // Aborts when CommunicationManager reports an active connection, so the checker never opens a
    // second session alongside it.
    if (commMgr.isCommunicationActive(null))
    {
      Logger.defaultLogger.log(INFO_TAGS, "connectToAtlas- fatal already connected, aborting connect");
      finish();
      return;
    }

    if (m_clientType == null)
    {
      RequestParameters m_requestParameters = new RequestParameters(AppClass.getInstance());

      /* Set up for Atlas handshake. */
      final int[] versionNumbers = m_requestParameters.getAppVersionAsFourInts();
      if (versionNumbers.length != 4)
      {
        throw new IllegalArgumentException("App version number must be parseable as four integers.");
      }
      m_clientType = new ClientType("MobileMeet_Android", versionNumbers[0], versionNumbers[1], versionNumbers[2], versionNumbers[3]);
    }

    ConnectionParams params = new ConnectionParams(m_clientType, serviceName, m_serverPluginName, null);

    /* Add SSL if enabled. */
    params.setSSL(MessageControl.ENABLE_ATLAS_SSL);
    // Port 443 when SSL is on, otherwise 80.
    params.setPort(MessageControl.ENABLE_ATLAS_SSL ? 443 : 80);

    m_atlas = new Atlas(params);
    // Connecting starts the handshake whose result arrives in onSessionConnect.
    m_atlas.connect(sessionId, token, null);
    m_atlas.addListener(this);

  }

  private static final String m_serverPluginName = "pleiades";
  private static ClientType m_clientType = null;

  /**
   * Recounts the waiting participants for this account and notifies the listener.
   */
  private void setWaitingCount(final RendavoAccount account)
  {
    // Counts remote main-room sessions whose client.connection property is "2" or "3", plus every
    // waiting-room session; e.g. main-room values 2, 1, 3 and two waiting sessions give 4.
    Date now = new Date();
    m_clientSessions.clear();

    for (ClientSession session : m_mainSessions)
    {
      if (!session.isLocal())
      {
        Property p = session.getProperyBag().getProperty("client.connection");
        if (p != null)
        {
          Logger.defaultLogger.log(DEBUG_TAGS, "setWaitingCount- main room connection type = {0} --> {1}", p.getName(), p.getValue());
        }
        if (p != null && ("2".equals(p.getValue().toString()) || "3".equals(p.getValue().toString())))
        {
          m_clientSessions.add(session);
        }
      }
    }
    for (ClientSession session : m_waitingSessions)
    {
      m_clientSessions.add(session);
    }

    final int count = m_clientSessions.size();
    Logger.defaultLogger.log(DEBUG_TAGS, "setWaitingCount- count = {0}", count);
    final WaitingRoomCheckResult result = new WaitingRoomCheckResult(account.getConferenceID(), count, now.getTime());
    // m_result is stored before posting so getResult reflects the latest count; the listener is
    // checked again on the handler because finish may have cleared it meanwhile.
    m_result = result;
    if (m_listener != null && result != null)
    {
      m_handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          if (m_listener != null && result != null)
          {
            m_listener.onWaitingRoomCheckUpdate(WaitingRoomChecker.this, result);
          }
        }
      });
    }
  }

  /**
   * Immutable snapshot of one count: conference code, number of sessions and the time in
   * milliseconds when it was taken.
   */
  public class WaitingRoomCheckResult
  {
    private int m_count = 0;
    private String m_ccode = null;
    private long m_timestamp = 0;

    WaitingRoomCheckResult(String ccode, int count, long timestamp)
    {
      m_ccode = ccode;
      m_count = count;
      m_timestamp = timestamp;
    }

    public int getCount()
    {
      return m_count;
    }

    public String getConferenceCode()
    {
      return m_ccode;
    }

    public long getTimeStamp()
    {
      return m_timestamp;
    }
  }

  @Override
  public void onSessionConnect(EvtCxt ctx, Result result, Session session, ClientSession clientSession)
  {
    // On success this object subscribes to session and client-session events and marks setup done;
    // a failed connect finishes the check.
    if (result.isSuccess())
    {
      Logger.defaultLogger.log(INFO_TAGS, "onSessionConnect-success");
      clientSession.addListener(this);
      session.addListener(this);
      setupComplete();
    }
    else
    {
      Logger.defaultLogger.log(INFO_TAGS, "onSessionConnect-failed");
      finish();
    }

  }

  @Override
  public void onSessionClosed(EvtCxt ctx, Session session, Result result, Reason reason)
  {
    // Closing the session, like leaving it below, ends the check.
    finish();
  }

  @Override
  public void onLeaveSession(EvtCxt ctx, Session session, ClientSession clientSession, Result result, Reason reason)
  {
    finish();
  }

  @Override
  public void onUserGroupCreated(EvtCxt ctx, Result result, UserGroup group)
  {
    // Only the Waiting Room and Main Room groups get this listener, so only their membership
    // changes are tracked.
    if (group.getName().equals("Waiting Room") && group.getType().equals("Waiting"))
    {
      group.addListener(this);
    }

    if (group.getName().equals("Main Room") && group.getType().equals("Main"))
    {
      group.addListener(this);
    }

    // Save the moderator group id.
    if (group.getName().equals("Moderator Room") && group.getType().equals("Moderator"))
    {
      // Copies of the group IDs are kept.
      m_moderatorUserGroupID = new String(group.getId());
    }

    // Save the presenter group id.
    if (group.getName().equals("Presenter Room") && group.getType().equals("Presenter"))
    {
      m_presenterUserGroupID = new String(group.getId());
    }
  }

  @Override
  public void onUserGroupDeleted(EvtCxt ctx, Result result, UserGroup group)
  {
    if (group.getName().equals("Waiting Room") && group.getType().equals("Waiting"))
    {
      group.removeListener(this);
    }

    if (group.getName().equals("Main Room") && group.getType().equals("Main"))
    {
      group.removeListener(this);
    }
  }

  @Override
  public void onMemberAdded(EvtCxt ctx, Result result, UserGroup group, ClientSession clientSession)
  {
    Logger.defaultLogger.log(DEBUG_TAGS, "onMemberAdded- room = {0}", group.getName());
    Logger.defaultLogger.log(DEBUG_TAGS, "onMemberAdded- clientSession = {0}", clientSession.getId());
    Logger.defaultLogger.log(DEBUG_TAGS, "onMemberAdded- conference code = {0}", m_account.getConferenceID());
    Logger.defaultLogger.log(DEBUG_TAGS, "onMemberAdded- local = {0}", clientSession.isLocal());

    // track client sessions joining the waiting room
    if (group.getName().equals("Waiting Room") && group.getType().equals("Waiting"))
    {

      // The contains check keeps the list free of duplicates; waiting-room sessions are added
      // whether or not they are local.
      if (clientSession != null && !m_waitingSessions.contains(clientSession))
      {
        clientSession.addListener(this);
        m_waitingSessions.add(clientSession);
      }
    }

    if (group.getName().equals("Main Room") && group.getType().equals("Main"))
    {
      // Local sessions are left out of the main-room list, so this device is never counted.
      if (clientSession != null && !m_mainSessions.contains(clientSession) && !clientSession.isLocal())
      {
        clientSession.addListener(this);
        m_mainSessions.add(clientSession);
      }
    }

    // Recounts after every membership event, even when neither list changed.
    setWaitingCount(m_account);
  }

  @Override
  public void onMemberRemoved(EvtCxt ctx, Result result, UserGroup group, ClientSession clientSession)
  {
    Logger.defaultLogger.log(INFO_TAGS, "onMemberRemoved- room = {0}", group.getName());
    Logger.defaultLogger.log(INFO_TAGS, "onMemberRemoved- clientSession = {0}", clientSession.getId());
    Logger.defaultLogger.log(INFO_TAGS, "onMemberRemoved- conference code = {0}", m_account.getConferenceID());
    Logger.defaultLogger.log(INFO_TAGS, "onMemberRemoved- local = {0}", clientSession.isLocal());

    // stop tracking client sessions leaving the waiting room
    if (group.getName().equals("Waiting Room") && group.getType().equals("Waiting"))
    {

      // Only sessions already tracked are detached and removed.
      if (clientSession != null && m_waitingSessions.contains(clientSession))
      {
        clientSession.removeListener(this);
        m_waitingSessions.remove(clientSession);
      }
    }

    if (group.getName().equals("Main Room") && group.getType().equals("Main"))
    {
      if (clientSession != null && m_mainSessions.contains(clientSession) && !clientSession.isLocal())
      {
        clientSession.removeListener(this);
        m_mainSessions.remove(clientSession);
      }
    }

    // Recounting after removals lets the listener see counts fall as well as rise.
    setWaitingCount(m_account);
  }

  @Override
  public void onUserGroupPermissionUpdated(EvtCxt ctx, Result result, UserGroup userGroup)
  {
    // Don't care
  }

  @Override
  public void onClientSessionJoin(EvtCxt ctx, Session session, ClientSession clientSession)
  {
    // Don't care
  }

  @Override
  public void onClientSessionLeave(EvtCxt ctx, Session session, ClientSession clientSession)
  {
    // Don't care
  }

  /**
   * Atlas errors take no action here; only session close, leave or connect failure end the check.
   */
  @Override
  public void onError(EvtCxt ctx, Result result)
  {

  }

  @Override
  public void onMessageSent(EvtCxt ctx, ClientSession session, ApplicationMessage message, Result result)
  {
  }

  @Override
  public void onRecvMessage(EvtCxt ctx, ClientSession session, ApplicationMessage message)
  {

  }
}
