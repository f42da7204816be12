/*
 * Keeps the app's conference accounts in an SQLite "accounts" table and mirrors them in three
 * sorted in-memory sets, one holding every account and two splitting them by whether they have a
 * PIN. It also schedules waiting-room checks per account and syncs accounts with a Google Drive
 * adapter. A single shared instance is built by initInstance, which registers a drive observer and
 * then calls Load to read every row and choose an active account. Most setters write one column
 * through the DB adapter first, then patch the matching in-memory account, then report the change
 * to the drive. Waiting-room checkers pass through a FIFO queue into a cache keyed by conference
 * code; listener callbacks move the queue forward, and new checks start only while fewer than
 * three are active.
 */
package com.rendavo.android.mobileassistant.models;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.support.v4.content.LocalBroadcastManager;

import com.rendavo.android.mobileassistant.models.communication.ClientSessionDBAdapter;
import com.rendavo.android.mobileassistant.models.communication.ClientSessionDbTable;
import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;
import com.rendavo.android.mobileassistant.models.communication.WaitingRoomChecker;
import com.rendavo.android.mobileassistant.models.validation.PushManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.services.GoogleDriveService;

import daldario.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class AccountManager
{
	private static final String className = "AccountManager";
	/**
	 * Each tag array pairs the class name with a category tag and a general debug tag, and the
	 * array is passed to Logger on every debug line.
	 */
	private static final String[] DEBUG_TAGS = new String[] { className, "mm.storage.debug", "mm.debug" };
	private static final String[] DEBUG_WAITING_TAGS = new String[] { className, "mm.waitingRoomChecker.debug", "mm.debug" };
	private static final String[] DEBUG_DRIVE_TAGS = new String[] { className, "mm.googleDriveObserver.debug", "mm.debug" };

	/**
	 * Assigned only by initInstance; getInstance creates it on first use.
	 */
	private static AccountManager instance;
    /**
     * Local broadcasts reach only receivers inside this process; the waiting-count and
     * account-download intents are sent through it.
     */
    private LocalBroadcastManager m_localBroadcastManager = LocalBroadcastManager.getInstance(AppClass.getInstance());
	/**
	 * Every write method opens this adapter, writes, and closes it in a finally block, so callers
	 * never see it left open by a normal return.
	 */
	private AccountsDBAdapter m_dbHelper = new AccountsDBAdapter("accounts", AccountsDbTable.getAllColumns());
	/**
	 * Replaced with a new adapter on each releaseStoredClientSessionId call.
	 */
	private ClientSessionDBAdapter m_dbHelper2;
	/**
	 * Invariant: every account in this set is in exactly one of the two sets below.
	 * addAccountToSet and removeAccountFromSet keep that true, and setAccountLeaderPIN moves an
	 * account between them when its PIN becomes empty or non-empty.
	 */
	private TreeSet<RendavoAccount> m_accounts = new TreeSet<RendavoAccount>(new AccountComparator());
	private TreeSet<RendavoAccount> m_accountsWithPin = new TreeSet<RendavoAccount>(new AccountComparator());
	private TreeSet<RendavoAccount> m_accountsWithNoPin = new TreeSet<RendavoAccount>(new AccountComparator());
	private boolean m_waitingRoomCheckCountAllFlag = false;
	/**
	 * Holds each checker that startNextCheck actually started, keyed by conference code.
	 * getWaitingRoomCountForAccount reads results from here, and the active count is taken from
	 * here as well.
	 */
	public volatile LinkedHashMap<String, WaitingRoomChecker> m_waitingRoomCheckCache = new LinkedHashMap<String, WaitingRoomChecker>();
	/**
	 * Holds checkers waiting to start. The head is the one being started or set up, and the setup
	 * and skip callbacks poll it only when it is the checker they report on.
	 */
	private volatile LinkedList<WaitingRoomChecker> m_waitingRoomCheckQueue = new LinkedList<WaitingRoomChecker>();
	/**
	 * Set true after startNextCheck launches the head. The setup or skip callback, or a cancel of
	 * that head, clears it. While it is true, startAccountWaitingRoomCheck only queues new
	 * checkers.
	 */
	private volatile boolean m_startNextFlag = false;
	private static final boolean WAITING_ROOM_CHECK_ENABLED_FLAG = true;
	/**
	 * startNextCheck refuses to start a checker once this many cached checkers report active; the
	 * timeout callback compares against the same limit.
	 */
	private static final int WAITING_ROOM_CHECK_ACTIVE_LIMIT = 3;
	/**
	 * Because this is a HashSet, registering the same Runnable twice keeps one copy, and the run
	 * order is not defined.
	 */
	private HashSet<Runnable> m_remoteChangeObservers = new HashSet<Runnable>();

	/**
	 * Starts as a blank account, so getLastAddedAccount returns null only after
	 * setLastAddedAccount(null).
	 */
	private RendavoAccount m_lastAddedAccount = new RendavoAccount();
	/**
	 * A null value means no account is active; setActiveAccount treats that as id -1.
	 */
	private RendavoAccount m_activeAccount = null;
	public static final String ACCOUNT_CONFERENCECODE_EXTRA = "account.conference_code";
	/**
	 * Action for the local broadcast sent when a waiting count changes. The extra carries a
	 * conference code, or null after setWaitingRoomCheckCountAllFlag.
	 */
	public static final String ACCOUNT_PARTICIPANTS_WAITING_NOTIFICATION = "com.rendavo.android.mobileassistant.account_participants_waiting";

	/**
	 * Private, so the only instance comes from initInstance.
	 */
	private AccountManager()
	{
	}


	/**
	 * Creates the instance only once, but Load runs on every call and rebuilds the account sets
	 * from the DB. An SQLException from Load is logged and swallowed, which can leave the sets
	 * empty.
	 */
	public static void initInstance()
	{
		if (instance == null)
		{
			instance = new AccountManager();
			// Registered only when the instance is created, so repeated initInstance calls do not
			// register the same observer again.
			instance.registerGoogleDriveObservers(GoogleDriveAdapter.getInstance());
		}

		try
		{
			instance.Load();
		}
		catch (SQLException e)
		{
			Logger.defaultLogger.logThrown(e, "constructor");
		}
	}
	
	/**
	 * Creates the instance on first use. Any exception thrown while creating it becomes an
	 * IllegalStateException with no cause. SQLException from Load never reaches this point because
	 * initInstance catches it.
	 */
	public static AccountManager getInstance() throws IllegalStateException
	{
		if (instance == null)
		{
			try
			{
				initInstance();
			}
			catch (Exception exception)
			{
				throw new IllegalStateException();
			}
		}

		return instance;
	}
	
	private void registerGoogleDriveObservers(GoogleDriveAdapter googleDriveAdapter)
	{
		googleDriveAdapter.registerDriveChangeObserver("accounts", m_googleDriveObserver);
	}
	
	/**
	 * Passing -1 picks a default: the first PIN account without a unique code, or none when there
	 * is no such account. Any other id must match a PIN account in m_accounts. Returns false when
	 * the id equals the current active id, with nothing written. For example, if the active id is
	 * 5, setActiveAccount(5) returns false.
	 */
	public boolean setActiveAccount(long id)
	{
		boolean success = false;
		long activeAccountID;

		if (m_activeAccount != null)
		{
			activeAccountID = m_activeAccount.getID();
		}
		else
		{
			// With no active account, -1 stands for none. So setActiveAccount(-1) is a no-op
			// returning false when nothing is active.
			activeAccountID = -1;
		}
		
		if (id != activeAccountID)
		{
			boolean foundAccount = false;
			Iterator<RendavoAccount> it;
			RendavoAccount tmpAccount = null;
	
			if (id != -1)
			{
				it = m_accounts.iterator();
	
				while (it.hasNext() && !foundAccount)
				{
					tmpAccount = it.next();
	
					// Accounts without a PIN never match here, so they cannot be made active by
					// id.
					if (tmpAccount.hasPin() && tmpAccount.getID() == id)
					{
						foundAccount = true;
					}
				}
	
				if (foundAccount)
				{
					success = processActiveAccountSet(tmpAccount);
				}
			}
			else
			{
				// getStaticAccounts builds a new filtered set on each call; it is called twice
				// here.
				if(getStaticAccounts().size() > 0)
				{
					success = processActiveAccountSet(getStaticAccounts().first());
				}
				else
				{
					success = processActiveAccountSet(null);
				}
			}
		}

		return success;
	}

	/**
	 * Clears isactive on the old account's row and releases its client session, then sets isactive
	 * on the new row and loads that account's billing references. A null account leaves every row
	 * inactive. Returns false only on SQLException.
	 */
	private boolean processActiveAccountSet(RendavoAccount account)
	{
		boolean success = true;

		try
		{
			m_dbHelper.open();

			ContentValues cv = new ContentValues();
			cv.put("isactive", 0);

			if (m_activeAccount != null)
			{
				m_dbHelper.updateObjectProperties(m_activeAccount.getID(), cv);
				// Must run before m_activeAccount is replaced, because unloadActiveAccountItems
				// checks the old account.
				unloadActiveAccountItems();
			}

			if (account != null)
			{
				cv = new ContentValues();
				cv.put("isactive", 1);
	
				m_dbHelper.updateObjectProperties(account.getID(), cv);
			}

			m_activeAccount = account;
			// The result of loading billing references is ignored, so a billing load failure still
			// counts as success here.
			loadActiveAccountItems();

			m_dbHelper.close();
		}
		catch (SQLException e)
		{
			Logger.defaultLogger.logThrown(e, "processing active account set");
			success = false;
		}

		return success;
	}

	/**
	 * Triggers a release of all stored client session rows, and only when an account was active.
	 * That is how switching accounts drops the previous account's session.
	 */
	private void unloadActiveAccountItems()
	{
		if (m_activeAccount != null)
		{
			Logger.defaultLogger.log(DEBUG_TAGS, "Switching accounts, releasing client session");
			releaseStoredClientSessionId();
		}
	}

	/**
	 * Deletes every row in the client_session table through a newly built adapter. Returns the
	 * delete result, or false on SQLException; the finally block closes the adapter either way.
	 */
	public boolean releaseStoredClientSessionId()
	{
	    m_dbHelper2 = new ClientSessionDBAdapter("client_session", ClientSessionDbTable.getAllColumns());
		boolean returnValue = false;

		try
		{
			m_dbHelper2.open();
	
			returnValue = m_dbHelper2.deleteAllObjects();
		}
		catch (SQLException e)
		{
			Logger.defaultLogger.logThrown(e, "exception in releaseStoredClientSessionID()");
		}
		finally
		{
			Logger.defaultLogger.log(DEBUG_TAGS, "Closing DB for client ID...");
			m_dbHelper2.close();
			Logger.defaultLogger.log(DEBUG_TAGS, "Closed DB for client ID!");
		}
	
		return returnValue;
	}

	/**
	 * Loads the active account's billing references from storage. Returns false only when that
	 * load throws SQLException, and true when no account is active.
	 */
	private boolean loadActiveAccountItems()
	{
		boolean success = true;

		if (m_activeAccount != null)
		{
			try
			{
				m_activeAccount.getBillingReferenceManager().Load();
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "getBillingReferenceManager", null);
				success = false;
			}
		}

		return success;
	}

	public RendavoAccount getActiveAccount()
	{
		return m_activeAccount;
	}

	/**
	 * Scans only PIN accounts, in comparator order, and returns the first whose conference ID
	 * equals the argument. A null argument matches nothing, because equals(null) is false.
	 */
	public RendavoAccount getAccountMatching(String _conferenceID)
	{
		RendavoAccount returnAccount = null;
		Iterator<RendavoAccount> it;
		RendavoAccount tmpAccount;
		boolean foundTargetAccount = false;

		it = m_accountsWithPin.iterator();

		while (it.hasNext() && !foundTargetAccount)
		{
			tmpAccount = it.next();

			if (tmpAccount.getConferenceID().equals(_conferenceID))
			{
				returnAccount = tmpAccount;
				foundTargetAccount = true;
			}
		}

		return returnAccount;
	}

	/**
	 * Same scan as getAccountMatching, but over accounts without a PIN.
	 */
	public RendavoAccount getAccountNoPinMatching(String _conferenceID)
	{
		RendavoAccount returnAccount = null;
		Iterator<RendavoAccount> it;
		RendavoAccount tmpAccount;
		boolean foundTargetAccount = false;

		it = m_accountsWithNoPin.iterator();

		while (it.hasNext() && !foundTargetAccount)
		{
			tmpAccount = it.next();

			if (tmpAccount.getConferenceID().equals(_conferenceID))
			{
				returnAccount = tmpAccount;
				foundTargetAccount = true;
			}
		}

		return returnAccount;
	}
	
	/**
	 * Returns a new set of PIN accounts whose unique-code flag is false. Adding to or removing
	 * from the result does not change the manager's sets, but the account objects are shared.
	 */
	public TreeSet<RendavoAccount> getStaticAccounts()
	{
		TreeSet<RendavoAccount> accountTreeSet = new TreeSet<RendavoAccount>(new AccountComparator());
		Iterator<RendavoAccount> it = m_accountsWithPin.iterator();
		RendavoAccount tmpAccount;
		
		while (it.hasNext())
		{
			tmpAccount = it.next();
		
			if (!tmpAccount.getIsUniqueCode())
			{
				accountTreeSet.add(tmpAccount);
			}
		}
		
		return accountTreeSet;
	}

	/**
	 * Returns the live set itself. Changing it directly bypasses the rule that keeps the three
	 * sets in step.
	 */
	public TreeSet<RendavoAccount> getAccounts()
	{
		return m_accountsWithPin;
	}

	public TreeSet<RendavoAccount> getAccountsWithoutPin()
	{
		return m_accountsWithNoPin;
	}

	public TreeSet<RendavoAccount> getAllAccounts()
	{
		return m_accounts;
	}
	
	/**
	 * Stops at the first PIN account whose waiting count is positive. Counts come from
	 * getWaitingRoomCountForAccount, so they are live for the current conference and cached for
	 * the others.
	 */
	public boolean getAreParticipantsWaiting() {
		for (RendavoAccount account : getAccounts())
		{
			if (getWaitingRoomCountForAccount(account.getConferenceID()) > 0)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false when no account is active. Accounts are compared by conference ID, so the
	 * active account's own waiting room is ignored.
	 */
	public boolean getAreParticipantsWaitingForOtherAccount()
	{
		RendavoAccount activeAccount = getActiveAccount();
		if (activeAccount != null)
		{
			for (RendavoAccount account : getAccounts())
			{
				if (!account.getConferenceID().equals(activeAccount.getConferenceID()))
				{
					if (getWaitingRoomCountForAccount(account.getConferenceID()) > 0)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The subset is chosen by hasPin at the time of the call. An account whose PIN changes must be
	 * moved, or removeAccountFromSet would later search the wrong subset.
	 */
	private void addAccountToSet(RendavoAccount account)
	{
		m_accounts.add(account);

		if (account.hasPin())
		{
			m_accountsWithPin.add(account);
		}
		else
		{
			m_accountsWithNoPin.add(account);
		}
	}

	/**
	 * TreeSet removal finds the element through the comparator. Name and conference ID must
	 * therefore still hold the values they had when the account was added, which is why setters
	 * remove before changing those fields.
	 */
	private void removeAccountFromSet(RendavoAccount account)
	{
		m_accounts.remove(account);

		if (account.hasPin())
		{
			m_accountsWithPin.remove(account);
		}
		else
		{
			m_accountsWithNoPin.remove(account);
		}
	}

	/**
	 * TreeSet.contains uses the comparator, so any account with the same conference ID counts as
	 * existing.
	 */
	private boolean checkAccountExistence(RendavoAccount account)
	{
		return m_accounts.contains(account);
	}

	/**
	 * Inserts the row, then gives the new row id to the account and to its billing manager, stores
	 * each billing reference, and adds the account to the sets. Returns -1 for a null account, a
	 * failed insert or an SQLException. A billing reference failure is logged, but the account is
	 * still added.
	 */
	public long addLocalAccount(RendavoAccount account)
	{
		long returnValue = -1;

		if (account != null)
		{
			try
			{
				m_dbHelper.open();
				returnValue = m_dbHelper.insertObject(account);

				if (returnValue != -1)
				{
					account.setID(returnValue);

					BillingReferenceManager billingReferenceManager = account.getBillingReferenceManager();
					// The billing manager needs the new account id before its references can be
					// stored against it.
					billingReferenceManager.setAccountID(returnValue);
					TreeSet<BillingReference> billingReferencesToAdd = billingReferenceManager.getBillingReferences();
	
					if (billingReferencesToAdd.size() > 0)
					{
						try
						{
							for (BillingReference br : billingReferencesToAdd)
							{
								billingReferenceManager.addBillingReference(br, true);
							}
						}
						catch (SQLException e)
						{
							Logger.defaultLogger.logThrown(e, "adding account", null);
						}
					}

					// If an account with the same conference ID is already in the sets,
					// TreeSet.add keeps the existing one and this object is not added to memory,
					// though its row was inserted.
					addAccountToSet(account);
					m_lastAddedAccount = account;
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "adding account", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}
		return returnValue;
	}
	
	/**
	 * Uploads to the drive only when the local insert succeeded, the drive adapter is enabled, and
	 * the account does not have a unique code.
	 */
	public long addAccount(RendavoAccount account) {
		long returnValue = addLocalAccount(account);
		
		if (returnValue != -1) {
			GoogleDriveAdapter googleDriveAdapter = GoogleDriveAdapter.getInstance();
			if (googleDriveAdapter.getEnabled() && !account.getIsUniqueCode()) {
				GoogleDriveService.addAccountToDrive(account);
			}
		}
		
		return returnValue;
	}

	/**
	 * Deletes the row by account id and, only when the delete succeeds, clears billing references,
	 * validation data and set membership. Nothing is sent to the drive, which lets the drive
	 * delete callback reuse it without echoing the change back.
	 */
	public boolean removeLocalAccount(RendavoAccount account)
	{
		boolean returnValue = false;

		if (account != null)
		{
			try
			{
				m_dbHelper.open();
				returnValue = m_dbHelper.deleteObject(account.getID());

				if (returnValue)
				{
					removeAccountHelper(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "removing account", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return returnValue;
	}
	
	/**
	 * The push check dereferences account, so callers must pass a non-null account. Push removal
	 * is attempted whenever the account's push flag is set, even when the local removal failed.
	 */
	public boolean removeAccount(RendavoAccount account)
	{
		boolean success = removeLocalAccount(account);
		
		if (success && GoogleDriveAdapter.getInstance().getEnabled()) {
			accountRemovedForGoogleDrive(account);
		}
		
		if(account.getPushEnabledFlag())
		{
			// removePushNotifications waits for the server, so it runs off the caller's (UI) thread.
			final String conferenceID = account.getConferenceID();
			// removePushNotifications waits for the server, so it runs on a new thread. Its
			// failure is only logged.
			new Thread()
			{
				@Override
				public void run()
				{
					if (!PushManager.removePushNotifications(AppClass.getInstance(), conferenceID))
					{
						Logger.defaultLogger.log(DEBUG_TAGS, "we were unable to remove push notifications from account: {0}", conferenceID);
					}
				}
			}.start();
		}

		return success;
	}
	
	/**
	 * Negative ids return false with no DB access. After the row is deleted, the account is found
	 * in memory by id. It is cleaned up and reported to the drive, and
	 * accountRemovedForGoogleDrive does nothing unless the drive is enabled.
	 */
	public boolean removeAccount(long accountID)
	{
		boolean returnValue = false;

		if (accountID >= 0)
		{
			try
			{
				m_dbHelper.open();
				returnValue = m_dbHelper.deleteObject(accountID);

				if (returnValue)
				{
					RendavoAccount tmpAccount = null;
					boolean foundAccount = false;
					Iterator<RendavoAccount> it = m_accounts.iterator();
					
					while (it.hasNext() && !foundAccount)
					{
						tmpAccount = it.next();
						
						if (tmpAccount.getID() == accountID)
						{
							foundAccount = true;
						}
					}
					
					if (foundAccount)
					{
						removeAccountHelper(tmpAccount);
						accountRemovedForGoogleDrive(tmpAccount);
					}
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "removeAccount", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return returnValue;
	}
	
	/** Removes all accounts.
	 * 
	 * @return True if all accounts were removed successfully otherwise false. */
	@SuppressWarnings("unchecked")
	public boolean removeAllAccounts()
	{
		boolean success = false;

		// Iterates over a clone because removeLocalAccount removes from m_accounts, and changing a
		// TreeSet while iterating it throws ConcurrentModificationException. The loop stops at the
		// first failure. With no accounts it returns false.
		for (RendavoAccount account : (TreeSet<RendavoAccount>) m_accounts.clone())
		{
			success = removeLocalAccount(account);
			
			if (!success)
			{
				break;
			}
		}
		
		// Reload from the DB so the sets and the active account match whatever rows remain,
		// including after a partial failure. android.database.SQLException is unchecked, so an
		// error here escapes to the caller.
		Load();
		
		return success;
	}
	
	/**
	 * Removing the active account leads through setActiveAccount and processActiveAccountSet to
	 * unloadActiveAccountItems, so the stored client session is also released.
	 */
	private void removeAccountHelper(RendavoAccount account) {
		{
			BillingReferenceManager billingReferenceManager = account.getBillingReferenceManager();

			if (billingReferenceManager.getBillingReferences().size() > 0)
			{
				billingReferenceManager.removeAllBillingReferences();
			}
		}
		
		ValidationManager.getInstance().removeStoredAccountData(account.getConferenceID());
		removeAccountFromSet(account);

		if (m_activeAccount != null)
		{
			if (account.getConferenceID().equals(m_activeAccount.getConferenceID()))
			{
				// m_activeAccount still refers to the removed account here, so -1 differs from its
				// stored id and a replacement active account is chosen, or none.
				setActiveAccount(-1);
			}
		}
	}
	
	/**
	 * Rewrites the whole row for account.getID(), then replaces the in-memory account with that id
	 * by the given object. The active reference is updated too. When nothing is active, the edited
	 * account becomes active in memory, but its isactive column is not written.
	 */
	public boolean editLocalAccount(RendavoAccount account)
	{
		boolean returnValue = false;

		if (account != null)
		{
			try
			{
				m_dbHelper.open();
				returnValue = m_dbHelper.updateObject(account.getID(), account);

				if (returnValue)
				{
					RendavoAccount oldAccount = new RendavoAccount();
					boolean success = false;
					Iterator<RendavoAccount> it = m_accounts.iterator();

					while (it.hasNext() && !success)
					{
						RendavoAccount tmpAccount = it.next();

						if (tmpAccount.getID() == account.getID())
						{
							success = true;
							oldAccount = tmpAccount;
						}
					}

					if (success)
					{
						// The old object is removed before the new one is added, because the new
						// one may carry a different name or conference ID and would sort to a
						// different place.
						removeAccountFromSet(oldAccount);
						addAccountToSet(account);

						if (m_activeAccount != null)
						{
							if (account.getID() == m_activeAccount.getID())
							{
								m_activeAccount = account;
							}
						}
						else
						{
							m_activeAccount = account;
						}
					}
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "editAccount", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}
		
		// Runs even when the update failed or the account was null.
		notifyRemoteChangeObservers();

		return returnValue;
	}
	
	/**
	 * Drive sync happens before the local edit, using the stored account found by id. When the
	 * conference ID, which is the drive key, has changed, the old drive record is deleted before
	 * the new one is written. Precondition: account is non-null.
	 */
	public boolean editAccount(RendavoAccount account) {
		RendavoAccount currentAccount = findAccountById(account.getID());
		if (currentAccount != null && GoogleDriveAdapter.getInstance().getEnabled()) {
			if (accountPrimaryKey(account).equals(accountPrimaryKey(currentAccount))) {
				accountChangedForGoogleDrive(account);
			} else {
				accountRemovedForGoogleDrive(currentAccount);
				accountChangedForGoogleDrive(account);
			}
		}
		
		return editLocalAccount(account);
	}

	/**
	 * Clears the three sets and builds one account per row. The last row with isactive 1 becomes
	 * active, and billing references are loaded for each such row. If no row is active, the first
	 * account in sort order is requested. When that account has no PIN, setActiveAccount finds no
	 * match and nothing becomes active.
	 */
	public void Load() throws SQLException
	{
		m_accounts.clear();
		m_accountsWithNoPin.clear();
		m_accountsWithPin.clear();
		boolean setActive = false;

		m_dbHelper.open();
		
		Cursor cursor = m_dbHelper.fetchAllObjects(null, null);
		
		if (cursor != null)
		{
			cursor.moveToFirst();
	
			// getColumnIndexOrThrow throws IllegalArgumentException for a missing column. The
			// catch below logs that row and moves on to the next one.
			while (cursor.isAfterLast() == false)
			{
				try
				{
					Name tmpName;
					Phone tmpDialInPhone;
					Phone tmpPrimaryDialInPhone;
					Phone tmpSecondaryDialInPhone;
					BillingReferenceManager tmpBillingReferenceManager;
					RendavoAccount tmpAccount;
					boolean tmpPromptReferenceFlag;
					boolean tmpPushNotificationsEnabledFlag;
					boolean isDualPasscodeEnabled;
					String backgroundColor;
					String logoPath;
					boolean isVoipEnabled;
					boolean isBrandingEnabled;
					boolean uniqueId;
					boolean isWestIdEnabled;
					long id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					String firstName = cursor.getString(cursor.getColumnIndexOrThrow("firstname"));
					String lastName = cursor.getString(cursor.getColumnIndexOrThrow("lastname"));
					String pin = cursor.getString(cursor.getColumnIndexOrThrow("pin"));
					String conferenceID = cursor.getString(cursor.getColumnIndexOrThrow("conferenceid"));
					String ownerID = cursor.getString(cursor.getColumnIndexOrThrow("ownerid"));
					// Flag columns hold 1 for true; any other stored value reads as false.
					boolean active = cursor.getInt(cursor.getColumnIndexOrThrow("isactive")) == 1 ? true : false;
					String dialInNumber = cursor.getString(cursor.getColumnIndexOrThrow("dialinnumber"));
					boolean callMeFlag = cursor.getInt(cursor.getColumnIndexOrThrow("callmeflag")) == 1 ? true : false;
					tmpPromptReferenceFlag = cursor.getInt(cursor.getColumnIndexOrThrow("promptforreference")) == 1 ? true : false;
					tmpPushNotificationsEnabledFlag = cursor.getInt(cursor.getColumnIndexOrThrow("pushenabled")) == 1 ? true : false;
					isDualPasscodeEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("dualpasscodeenabled")) == 1 ? true : false;
					int tempSecurityEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("securityenabled"));
					int tmpPacRequired = cursor.getInt(cursor.getColumnIndexOrThrow("phonepacenabled"));
					int tmpPac2Required = cursor.getInt(cursor.getColumnIndexOrThrow("phonepac2enabled"));
					int tmpPasswordRequired = cursor.getInt(cursor.getColumnIndexOrThrow("passwordrequired"));
					int tmpWifiRequired = cursor.getInt(cursor.getColumnIndexOrThrow("wifirequired"));
					backgroundColor = cursor.getString(cursor.getColumnIndexOrThrow("backgroundcolor"));
					logoPath = cursor.getString(cursor.getColumnIndexOrThrow("logopath"));
					isVoipEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("voipenabled")) == 1 ? true : false;
					isBrandingEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("brandingenabled")) == 0 ? true : false;
					String primaryDialInNumber = cursor.getString(cursor.getColumnIndexOrThrow("meetingprimary"));
					String secondaryDialInNumber = cursor.getString(cursor.getColumnIndexOrThrow("meetingsecondary"));
					isWestIdEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("westidenabled")) == 1 ? true : false;
					uniqueId = cursor.getInt(cursor.getColumnIndexOrThrow("uniqueid")) == 1 ? true : false;

					tmpName = new Name(firstName, lastName);
					// The column holds label, country code and number joined by "~#". Parts past
					// the third are ignored and missing parts leave Phone unset. String.split
					// drops trailing empty strings, so "Main~#~#" yields only the label "Main",
					// and "Main~#1~#5550100" sets all three.
					String[] dialInNumberSplitResult = dialInNumber.split("~#");
					tmpDialInPhone = new Phone();
	
					for (int i = 0; i < dialInNumberSplitResult.length; i++)
					{
						switch (i)
						{
							case 0:
								tmpDialInPhone.setLabel(dialInNumberSplitResult[i]);
								break;
	
							case 1:
								tmpDialInPhone.setCountryCode(dialInNumberSplitResult[i]);
								break;
	
							case 2:
								tmpDialInPhone.setNumber(dialInNumberSplitResult[i]);
								break;
						}
					}

					tmpPrimaryDialInPhone = new Phone();

					// A null column leaves an empty Phone rather than null.
					if (primaryDialInNumber != null)
					{
						dialInNumberSplitResult = primaryDialInNumber.split("~#");
	
						for (int i = 0; i < dialInNumberSplitResult.length; i++)
						{
							switch (i)
							{
								case 0:
									tmpPrimaryDialInPhone.setLabel(dialInNumberSplitResult[i]);
									break;
	
								case 1:
									tmpPrimaryDialInPhone.setCountryCode(dialInNumberSplitResult[i]);
									break;
	
								case 2:
									tmpPrimaryDialInPhone.setNumber(dialInNumberSplitResult[i]);
									break;
							}
						}
					}

					tmpSecondaryDialInPhone = new Phone();

					if (secondaryDialInNumber != null)
					{
						dialInNumberSplitResult = secondaryDialInNumber.split("~#");
	
						for (int i = 0; i < dialInNumberSplitResult.length; i++)
						{
							switch (i)
							{
								case 0:
									tmpSecondaryDialInPhone.setLabel(dialInNumberSplitResult[i]);
									break;
	
								case 1:
									tmpSecondaryDialInPhone.setCountryCode(dialInNumberSplitResult[i]);
									break;
	
								case 2:
									tmpSecondaryDialInPhone.setNumber(dialInNumberSplitResult[i]);
									break;
							}
						}
					}

					tmpBillingReferenceManager = new BillingReferenceManager(-1);
					
					tmpAccount = new RendavoAccount(tmpName, pin, conferenceID, tmpDialInPhone, tmpBillingReferenceManager);
					
					tmpAccount.setID(id);
					tmpAccount.setOwnerID(ownerID);
					tmpAccount.setCallMeFlag(callMeFlag);
					tmpAccount.setPromptForReference(tmpPromptReferenceFlag);
					tmpAccount.setPushEnabledFlag(tmpPushNotificationsEnabledFlag);
					tmpAccount.setDualPasscodeEnabledFlag(isDualPasscodeEnabled);
					tmpAccount.setSecurityEnabled((long) tempSecurityEnabled);
					tmpAccount.setPacRequired((long) tmpPacRequired);
					tmpAccount.setPac2Required((long) tmpPac2Required);
					tmpAccount.setWifiRequired((long) tmpWifiRequired);
					tmpAccount.setPasswordRequired((long) tmpPasswordRequired);
					tmpAccount.setBackgroundColor(backgroundColor);
					tmpAccount.setLogoPath(logoPath);
					tmpAccount.setVoipEnabledFlag(isVoipEnabled);
					tmpAccount.setBrandingEnabled(isBrandingEnabled);
					tmpAccount.setPrimaryDialInNumber(tmpPrimaryDialInPhone);
					tmpAccount.setSecondaryDialInNumber(tmpSecondaryDialInPhone);
					tmpAccount.setWestIDEnabled(isWestIdEnabled);
					tmpAccount.setIsUniqueCode(uniqueId);

					// A row whose conference ID matches an account already read is not added
					// again, so only the first such row is kept in memory.
					addAccountToSet(tmpAccount);
	
					// When several rows are marked active, each replaces the previous one, so the
					// last active row in cursor order wins.
					if (active)
					{
						m_activeAccount = tmpAccount;
						loadActiveAccountItems();
						setActive = true;
					}
				}
				catch (IllegalArgumentException e)
				{
					Logger.defaultLogger.logThrown(e, "Load", null);
				}
	
				cursor.moveToNext();
			}
	
			cursor.close();
		}
		
		// Closed before setActiveAccount, because processActiveAccountSet opens this adapter
		// itself.
		m_dbHelper.close();

		if (!setActive)
		{
			if (m_accounts.isEmpty())
			{
				setActiveAccount(-1);
			}
			else
			{
				setActiveAccount(m_accounts.first().getID());
			}
		}
	}

	/**
	 * Rewrites the table from memory: it deletes every row, then inserts each account. If the
	 * delete fails, nothing is inserted and false is returned. SQLException propagates to the
	 * caller.
	 */
	public boolean Store() throws SQLException
	{
		if (m_accounts != null)
		{
			boolean success;
			RendavoAccount tmpAccount;
			Iterator<RendavoAccount> it;

			m_dbHelper.open();
			success = m_dbHelper.deleteAllObjects();

			if (success)
			{
				it = m_accounts.iterator();

				while (it.hasNext())
				{
					tmpAccount = it.next();
					// With &=, one failed insert keeps the result false while the rest are still
					// inserted. For example, inserts returning 4, -1 and 6 give false with two
					// rows stored.
					success &= m_dbHelper.insertObject(tmpAccount) != -1;
				}
			}

			m_dbHelper.close();
			return success;
		}

		return false;
	}

	public void setLastAddedAccount(RendavoAccount account)
	{
		m_lastAddedAccount = account;
	}

	public RendavoAccount getLastAddedAccount()
	{
		return m_lastAddedAccount;
	}

	/**
	 * Stores Phone.toString(). Load later splits this column on "~#", so the text reads back as
	 * label, country code and number only if toString uses that layout.
	 */
	public boolean setAccountDialInNumber(long accountID, Phone dialInNumber)
	{
		boolean success = false;

		if (dialInNumber != null)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("dialinnumber", dialInNumber.toString());

				success = m_dbHelper.updateObjectProperties(accountID, cv);

				if (success)
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						// Returns false when no in-memory account has this id, even though the row
						// was updated. The finally block still closes the adapter.
						return false;
					}

					account.setDialInNumber(dialInNumber);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setAccountDialInNumber", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return success;
	}

	public boolean setAccountPrimaryDialInNumber(long accountID, Phone primaryDialInNumber)
	{
		boolean success = false;

		if (primaryDialInNumber != null)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("meetingprimary", primaryDialInNumber.toString());

				success = m_dbHelper.updateObjectProperties(accountID, cv);

				if (success)
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return false;
					}

					account.setPrimaryDialInNumber(primaryDialInNumber);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setAccountPrimaryDialInNumber", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return success;
	}

	public boolean setAccountSecondaryDialInNumber(long accountID, Phone secondaryDialInNumber)
	{
		boolean success = false;

		if (secondaryDialInNumber != null)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("meetingsecondary", secondaryDialInNumber.toString());

				success = m_dbHelper.updateObjectProperties(accountID, cv);

				if (success)
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return false;
					}

					account.setSecondaryDialInNumber(secondaryDialInNumber);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setAccountSecondaryDialInNumber", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return success;
	}

	/**
	 * Only the DB row and the in-memory PIN change; no drive change is sent, because drive records
	 * are built with serializeNoPin.
	 */
	public boolean setAccountLeaderPIN(long accountID, String leaderPIN)
	{
		boolean success = false;

		if (leaderPIN != null)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("pin", leaderPIN);

				success = m_dbHelper.updateObjectProperties(accountID, cv);
			
				if (success)
				{
					RendavoAccount account = findAccountById(accountID);
					
					if (account == null)
					{
						return false;
					}
					
					String oldPin = account.getPin();
					
					account.setPin(leaderPIN);
					
					// Moves the account between the PIN subsets when the PIN goes between empty
					// and non-empty. For example, "" to "1234" moves it from m_accountsWithNoPin
					// to m_accountsWithPin. A change between two non-empty PINs leaves it in
					// place.
					if ("".equals(oldPin) && !"".equals(leaderPIN))
					{
						m_accountsWithNoPin.remove(account);
						m_accountsWithPin.add(account);
					}
					else if (!"".equals(oldPin) && "".equals(leaderPIN))
					{
						m_accountsWithPin.remove(account);
						m_accountsWithNoPin.add(account);
					}
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setAccountLeaderPIN", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return success;
	}

	/**
	 * The conference ID is both the sort key and the drive key. So the account is deleted from the
	 * drive and removed from the sets before the change, then re-added and written to the drive
	 * under the new code. An unchanged code does nothing beyond the DB write.
	 */
	public boolean setAccountConferenceCode(long accountID, String conferenceCode)
	{
		boolean success = false;

		if (conferenceCode != null)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("conferenceid", conferenceCode);

				success = m_dbHelper.updateObjectProperties(accountID, cv);
				if (success) {
					RendavoAccount account = findAccountById(accountID);
					if (account == null) {
						return false;
					}
					if (!account.getConferenceID().equals(conferenceCode)) {
						accountRemovedForGoogleDrive(account);
						removeAccountFromSet(account);
						account.setConferenceID(conferenceCode);
						addAccountToSet(account);
						accountChangedForGoogleDrive(account);
					}
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setAccountConferenceCode", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return success;
	}
	
	/**
	 * Only the DB column changes; the in-memory owner ID keeps its old value until the next Load.
	 */
	public boolean setAccountOwnerId(long accountID, String ownerId)
	{
		boolean success = false;

		if (ownerId != null)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("ownerid", ownerId);

				success = m_dbHelper.updateObjectProperties(accountID, cv);
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setAccountConferenceCode", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return success;
	}

	/**
	 * Returns true only when the row was updated and an in-memory account with this id exists; ids
	 * of 0 or below are rejected without DB access.
	 */
	public boolean setAccountCallMeFlag(long accountID, boolean callMeFlag)
	{
		boolean returnValue = false;

		if (accountID > 0)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("callmeflag", callMeFlag ? 1 : 0);

				if (m_dbHelper.updateObjectProperties(accountID, cv))
				{
					returnValue = true;
					RendavoAccount account = findAccountById(accountID);

					if (account != null)
					{
						account.setCallMeFlag(callMeFlag);
						accountChangedForGoogleDrive(account);
					}
					else
					{
						returnValue = false;
					}
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setAccountCallMeFlag", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return returnValue;
	}

	/**
	 * The name is the comparator's sort key, so the account leaves the sets before setName and
	 * rejoins after it. Otherwise the TreeSets could not find it later.
	 */
	public boolean setAccountName(long accountID, Name name)
	{
		boolean success = false;

		if (name != null)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("firstname", name.getFirstName());
				cv.put("lastname", name.getLastName());

				success = m_dbHelper.updateObjectProperties(accountID, cv);

				if (success)
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return false;
					}

					removeAccountFromSet(account);
					account.setName(name);
					addAccountToSet(account);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setAccountName", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return success;
	}

	/**
	 * Follows the same pattern as setAccountCallMeFlag: the flag is stored as 1 or 0, the
	 * in-memory account is updated, and the change goes to the drive.
	 */
	public boolean setPromptForReferenceFlag(long accountID, boolean promptForReferenceFlag)
	{
		boolean returnValue = false;

		if (accountID > 0)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("promptforreference", promptForReferenceFlag ? 1 : 0);

				if (m_dbHelper.updateObjectProperties(accountID, cv))
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return returnValue;
					}

					returnValue = true;
					account.setPromptForReference(promptForReferenceFlag);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setPromptForReferenceFlag", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return returnValue;
	}

	/**
	 * Only the stored flag changes here. removeAccount reads this flag to decide whether to
	 * unregister push notifications on the server.
	 */
	public boolean setPushNotificationsEnabledFlag(long accountID, boolean pushNotificationsEnabledFlag)
	{
		boolean returnValue = false;

		if (accountID > 0)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("pushenabled", pushNotificationsEnabledFlag ? 1 : 0);

				if (m_dbHelper.updateObjectProperties(accountID, cv))
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return returnValue;
					}

					returnValue = true;
					account.setPushEnabledFlag(pushNotificationsEnabledFlag);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setPushEnabledFlag", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return returnValue;
	}

	public boolean setDualPasscodeEnabledFlag(long accountID, boolean dualPasscodeEnabledFlag)
	{
		boolean returnValue = false;

		if (accountID > 0)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("dualpasscodeenabled", dualPasscodeEnabledFlag ? 1 : 0);

				if (m_dbHelper.updateObjectProperties(accountID, cv))
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return returnValue;
					}

					returnValue = true;
					account.setDualPasscodeEnabledFlag(dualPasscodeEnabledFlag);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setDualPasscodeEnabledFlag", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return returnValue;
	}

	/**
	 * The long is stored as given. Load reads it back with getInt and widens it to long, so only
	 * int-range values survive a reload.
	 */
	public boolean setSecurityRequiredFlag(long accountID, long securityRequired)
	{
		boolean success = false;

		if (accountID > 0)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("securityenabled", securityRequired);

				success = m_dbHelper.updateObjectProperties(accountID, cv);

				if (success)
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return false;
					}

					account.setSecurityEnabled(securityRequired);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setSecuirityRequiredFlag", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return success;
	}

	public boolean setPacRequiredFlag(long accountID, long pacRequired)
	{
		boolean success = false;

		if (accountID > 0)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("phonepacenabled", pacRequired);

				success = m_dbHelper.updateObjectProperties(accountID, cv);

				if (success)
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return false;
					}

					account.setPacRequired(pacRequired);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setPacRequiredFlag", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return success;
	}

	public boolean setPac2RequiredFlag(long accountID, long pac2Required)
	{
		boolean success = false;

		if (accountID > 0)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("phonepac2enabled", pac2Required);

				success = m_dbHelper.updateObjectProperties(accountID, cv);

				if (success)
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return false;
					}

					account.setPac2Required(pac2Required);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setPac2RequiredFlag", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return success;
	}

	public boolean setPasswordRequiredFlag(long accountID, long passwordRequired)
	{
		boolean success = false;

		if (accountID > 0)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("passwordrequired", passwordRequired);

				success = m_dbHelper.updateObjectProperties(accountID, cv);

				if (success)
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return false;
					}

					account.setPasswordRequired(passwordRequired);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setPasswordFlag", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return success;
	}

	public boolean setWifiRequiredFlag(long accountID, long wifiRequired)
	{
		boolean success = false;

		if (accountID > 0)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("wifirequired", wifiRequired);

				success = m_dbHelper.updateObjectProperties(accountID, cv);

				if (success)
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return false;
					}

					account.setWifiRequired(wifiRequired);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setWifiRequiredFlag", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return success;
	}

	/**
	 * No null check is made, so a null color is stored as a null column and copied to the account.
	 */
	public boolean setBackgroundColor(long accountID, String backgroundColor)
	{
		boolean success = false;

		if (accountID > 0)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("backgroundcolor", backgroundColor);

				success = m_dbHelper.updateObjectProperties(accountID, cv);

				if (success)
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return false;
					}

					account.setBackgroundColor(backgroundColor);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setBackgroundColor", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return success;
	}

	public boolean setLogoPath(long accountID, String logoPath)
	{
		boolean success = false;

		if (accountID > 0)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("logopath", logoPath);

				success = m_dbHelper.updateObjectProperties(accountID, cv);

				if (success)
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return false;
					}

					account.setLogoPath(logoPath);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setLogoPath", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return success;
	}

	public boolean setVoipEnabledFlag(long accountID, boolean voipEnabled)
	{
		boolean returnValue = false;

		if (accountID > 0)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("voipenabled", voipEnabled ? 1 : 0);

				if (m_dbHelper.updateObjectProperties(accountID, cv))
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return returnValue;
					}

					returnValue = true;
					account.setVoipEnabledFlag(voipEnabled);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setVoipEnabledFlag", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return returnValue;
	}

	public boolean setBrandingEnabledFlag(long accountID, boolean brandingEnabled)
	{
		boolean returnValue = false;

		if (accountID > 0)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("brandingenabled", brandingEnabled ? 1 : 0);

				if (m_dbHelper.updateObjectProperties(accountID, cv))
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return returnValue;
					}

					returnValue = true;
					account.setBrandingEnabled(brandingEnabled);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setBrandingEnabledFlag", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return returnValue;
	}

	/**
	 * This flag decides whether getStaticAccounts includes the account and whether addAccount and
	 * the drive observer upload it.
	 */
	public boolean setIsUniqueID(long accountID, boolean isUniqueID)
	{
		boolean returnValue = false;

		if (accountID > 0)
		{
			try
			{
				m_dbHelper.open();
				ContentValues cv = new ContentValues();
				cv.put("uniqueid", isUniqueID ? 1L : 0L);

				if (m_dbHelper.updateObjectProperties(accountID, cv))
				{
					RendavoAccount account = findAccountById(accountID);

					if (account == null)
					{
						return returnValue;
					}

					returnValue = true;
					account.setIsUniqueCode(isUniqueID);
					accountChangedForGoogleDrive(account);
				}
			}
			catch (SQLException e)
			{
				Logger.defaultLogger.logThrown(e, "setPasswordFlag", null);
			}
			finally
			{
				m_dbHelper.close();
			}
		}

		return returnValue;
	}

	/**
	 * Linear scan in sort order, returning the first account with this id, or null.
	 */
	public RendavoAccount findAccountById(long id)
	{
		RendavoAccount tmpAccount;
		Iterator<RendavoAccount> it = m_accounts.iterator();

		while (it.hasNext())
		{
			tmpAccount = it.next();

			if (id == tmpAccount.getID())
			{
				return tmpAccount;
			}
		}

		return null;
	}

	/**
	 * Calls equals on the argument, so conferenceCode must be non-null. It searches all accounts,
	 * including those without a PIN.
	 */
	public RendavoAccount findAccountByConferenceCode(String conferenceCode) {
		Iterator<RendavoAccount> it = m_accounts.iterator();

		while (it.hasNext()) {
			RendavoAccount tmpAccount = it.next();

			if (conferenceCode.equals(tmpAccount.getConferenceID())) {
				return tmpAccount;
			}
		}

		return null;
	}

	/**
	 * Removes every account row and clears its related data. The stored client session is released
	 * only through the active-account switch that removing the active account causes.
	 */
	public boolean eraseAllInfo()
	{
		return removeAllAccounts();
	}

	/**
	 * Observers run on whichever thread calls editLocalAccount or delivers a drive callback.
	 */
	public void registerRemoteChangeObserver(Runnable observer) {
		m_remoteChangeObservers.add(observer);
	}
	
	public void unregisterRemoteChangeObserver(Runnable observer) {
		m_remoteChangeObservers.remove(observer);
	}
	
	/**
	 * Registering or unregistering an observer from inside run() changes the HashSet during
	 * iteration and throws ConcurrentModificationException.
	 */
	private void notifyRemoteChangeObservers() {
		for (Runnable observer : m_remoteChangeObservers) {
			observer.run();
		}
	}
	
	/**
	 * The conference ID is the key of each account's drive record, so changing it requires
	 * deleting the old record.
	 */
	private static String accountPrimaryKey(RendavoAccount account) {
		return account.getConferenceID();
	}
	
	private boolean accountAddedForGoogleDrive(RendavoAccount account) {
		GoogleDriveAdapter googleDriveAdapter = GoogleDriveAdapter.getInstance();
		
		if (googleDriveAdapter.getEnabled()) {
			googleDriveAdapter.recordChanged("accounts", accountPrimaryKey(account), account.serializeNoPin("|").getBytes());
		}
		
		return true;
	}
	
	/**
	 * String.getBytes() uses the platform default charset, which is UTF-8 on Android, matching the
	 * UTF-8 decoding in onRecordChanged. Always returns true.
	 */
	private boolean accountChangedForGoogleDrive(RendavoAccount account) {
		GoogleDriveAdapter googleDriveAdapter = GoogleDriveAdapter.getInstance();
		
		if (googleDriveAdapter.getEnabled()) {
			GoogleDriveService.editAccountInDrive(account);
			googleDriveAdapter.recordChanged("accounts", accountPrimaryKey(account), account.serializeNoPin("|").getBytes());
		}
		
		return true;
	}
	
	/**
	 * Only asks the drive service to delete the account; no change record is written. Always
	 * returns true.
	 */
	private boolean accountRemovedForGoogleDrive(RendavoAccount account) {
		GoogleDriveAdapter googleDriveAdapter = GoogleDriveAdapter.getInstance();
		
		if (googleDriveAdapter.getEnabled()) {
			GoogleDriveService.deleteAccountInDrive(account);
		}
		
		return true;
	}
	
	/**
	 * Orders accounts by upper-cased last name, falling back to the first name when the last name
	 * is empty. It returns 0 only for equal accounts or for accounts sharing a conference ID, so
	 * each TreeSet keeps at most one account per conference ID. Equal names with different
	 * conference IDs are ordered by conference ID, so neither account is dropped as a duplicate.
	 */
	public class AccountComparator implements Comparator<RendavoAccount>
	{
		@Override
		public int compare(RendavoAccount lhs, RendavoAccount rhs)
		{
			int returnValue = 0;
			String strA1 = lhs.getName().getLastName().toUpperCase();
			String strB1 = rhs.getName().getLastName().toUpperCase();
			
        	if (strA1 == null || "".equals(strA1)) {strA1 = lhs.getName().getFirstName().toUpperCase();}
        	if (strB1 == null || "".equals(strB1)) {strB1 = rhs.getName().getFirstName().toUpperCase();}
			
			if (lhs.equals(rhs))
			{
				return 0;
			}
			else
			{
				// For example, ADAMS with code 111 against BAKER with code 111 returns 0, so a
				// TreeSet treats the second as already present.
				if (!lhs.getConferenceID().equals(rhs.getConferenceID()))
				{
					// Example: "SMITH" against "JONES" is positive. "SMITH" against "SMITH" with
					// different codes is ordered by code.
					returnValue = strA1.compareTo(strB1);
					
					if (returnValue == 0)
					{
						returnValue = lhs.getConferenceID().compareTo(rhs.getConferenceID());
					}
				}
			}
			
			return returnValue;
		}
	}
	
	public int getWaitingRoomCountForAccount(String conferenceCode)
	{
		/*
		 * Got Participant Manager data?
		 *   YES: Use that data (the conference is the current one)
		 *   NO:  Use WaitingRoomChecker result data
		 */
		if (conferenceCode == null || conferenceCode.length() == 0)
		{
			return 0;
		}
		
		// Codes with no matching PIN account, including accounts without a PIN, report 0.
		RendavoAccount account = getAccountMatching(conferenceCode);
		
		// No account with a PIN matches, so just return 0
		if (account == null)
		{
			return 0;
		}
		
		// Check if the account specified by conferencecode is current.
		if (MeetingControl.getInstance().isCommunicationActive(null) && 
		    MeetingControl.getInstance().getConferenceProfile()
				.getConferenceCode().equals(account.getConferenceID()))
		{
			// The two sub-conference lists, requested with -1 and 0, are counted together after
			// the local participant is taken out. For example, 3 waiting including self plus 2
			// others gives 2 + 2 = 4.
			ArrayList<ConferenceParticipant> waiting = MeetingControl.getInstance().getParticipantManager().getParticipantListForSubConference(-1); 
			
			ArrayList<ConferenceParticipant> observers = MeetingControl.getInstance().getParticipantManager().getParticipantListForSubConference(0);
			
			ConferenceParticipant self = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();

			if (waiting.contains(self))
			{
				waiting.remove(self);
			}
			
			if (observers.contains(self))
			{
				observers.remove(self);
			}
			
			return waiting.size() + observers.size();
		}
		else // Not the current conference
		{
			// Uses the last result cached for this code. It returns 0 until the checker has a
			// result, and 0 when no checker was started.
			WaitingRoomChecker checker = m_waitingRoomCheckCache.get(conferenceCode);
			
			if(checker != null)
			{
				if(checker.getResult() != null)
				{
					Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "waitingcheck code --> {0} count --> {1}", conferenceCode, checker.getResult().getCount());
					return checker.getResult().getCount();
				}
			}
			
			return 0;
		}

	}
	
	/**
	 * A null response is ignored. Otherwise the code is passed to WaitingRoomChecker's static lock
	 * before the checker is cancelled.
	 */
	public void cancelWaitingRoomCheckForAccount(ValidationManagerResponse vmr)
	{
		Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "cancelWaitingRoomCheckForAccount");
		
		if (vmr != null)
		{
			WaitingRoomChecker.setWaitingRoomCheckerLock(vmr.getConfCode());
			cancelWaitingRoomCheckForConferenceCode(vmr.getConfCode());
		}
	}
	
	public void cancelWaitingRoomCheckForConferenceCode(String conferenceCode)
	{
		Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "cancelWaitingRoomCheckForConferenceCode:" + conferenceCode);
		
		if (conferenceCode != null && conferenceCode.length() > 0)
		{
			WaitingRoomChecker checker = m_waitingRoomCheckCache.get(conferenceCode);
			
			if (checker != null)
			{
				// Must be worked out before the removals below, because removing the checker
				// changes what peek returns.
				boolean wasSettingUp = m_startNextFlag && m_waitingRoomCheckQueue.peek() == checker;
				checker.disconnectSelf();
				checker.cancel();
				m_waitingRoomCheckCache.remove(conferenceCode);
				m_waitingRoomCheckQueue.remove(checker);
				// If the cancelled checker was the head being set up, no setup or skip callback
				// will clear the flag, so the next head is started here.
				if (wasSettingUp)
				{
					m_startNextFlag = false;
					startNextCheck(m_waitingRoomCheckQueue.peek());
				}
				Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "cancelWaitingRoomCheckForConferenceCode removed:" + conferenceCode);
			}
		}
	}
	
	/**
	 * Covers only PIN accounts; cached checkers for other codes stay in place.
	 */
	public void cancelWaitingRoomCheckForAllAccounts()
	{
		for (RendavoAccount account : getAccounts())
		{
			cancelWaitingRoomCheckForConferenceCode(account.getConferenceID());
		}
	}
	
	/**
	 * A null code is broadcast by setWaitingRoomCheckCountAllFlag.
	 */
	private void sendParticipantsWaitingUpdateNotification(String conferenceCode)
    {
        Intent intent = new Intent(ACCOUNT_PARTICIPANTS_WAITING_NOTIFICATION);
        intent.putExtra(ACCOUNT_CONFERENCECODE_EXTRA, conferenceCode);
        m_localBroadcastManager.sendBroadcast(intent);
    }
	
	/**
	 * Receives checker events and drives the queue. Setup and skip move to the next checker,
	 * update broadcasts the new count, and finished restarts expired checks.
	 */
	private WaitingRoomChecker.IWaitingRoomCheckerListener m_waitingRoomListener = new WaitingRoomChecker.IWaitingRoomCheckerListener() {
		
		// Returns true only when a PIN account still matches, the app is in front, and starting
		// more checks is not blocked. For example, with 3 active checks and 1 queued it returns
		// false; with 2 active it returns true.
		@Override
		public boolean onWaitingRoomCheckTimeOut(WaitingRoomChecker checker)
        {
			
			boolean cancelTimeOut = false;
			
			boolean isAppActive = isAppActive(); 
			
			RendavoAccount account = getAccountMatching(checker.getAccount().getConferenceID());
			
			if (account != null && isAppActive)
			{
				int currentActiveCheckCount = getWaitingRoomCheckActiveCount();
				
				boolean isLimitExcluded = currentActiveCheckCount >= WAITING_ROOM_CHECK_ACTIVE_LIMIT && m_waitingRoomCheckQueue.size() > 0;
				
				cancelTimeOut = !isLimitExcluded;
			}
			
			Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "onWaitingRoomCheckTimeOut {0}", cancelTimeOut ? "*success*" : "*failed*");
			printWaitingRoomCheckerStatus();
			
			return cancelTimeOut;
        }
		
		@Override
		public void onWaitingRoomCheckSetup(WaitingRoomChecker checker)
		{
			Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "onWaitingRoomCheckSetup - *success*");
			// Callbacks from a checker that is not the head are ignored, so a stale event cannot
			// poll a different checker off the queue.
			if (m_waitingRoomCheckQueue.peek() != checker)
			{
				return;
			}
			m_startNextFlag = false;
			
			// Only the head, the checker being set up, is acted on. It is polled so the
			// next queued checker can start.
			m_waitingRoomCheckQueue.poll();
			
			WaitingRoomChecker nextQueuedChecker = m_waitingRoomCheckQueue.peek(); 
			
			if(nextQueuedChecker != null)
			{
				startNextCheck(nextQueuedChecker);
			}
		}
		
		@Override
		public void onWaitingRoomCheckSkip(WaitingRoomChecker checker)
		{
			// Handled like setup: the head is polled and the next queued checker is started.
			Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "onWaitingRoomCheckSkip - *success*");
			if (m_waitingRoomCheckQueue.peek() != checker)
			{
				return;
			}
			m_startNextFlag = false;
			
			m_waitingRoomCheckQueue.poll();
			
			WaitingRoomChecker nextQueuedChecker = m_waitingRoomCheckQueue.peek(); 
			
			if(nextQueuedChecker != null)
			{
				startNextCheck(nextQueuedChecker);
			}
		}
		
		@Override
		public void onWaitingRoomCheckUpdate(WaitingRoomChecker checker, WaitingRoomChecker.WaitingRoomCheckResult result)
		{
			// Broadcasts only for codes that still belong to a PIN account, so results for removed
			// accounts are dropped silently.
			RendavoAccount account = getAccountMatching(result.getConferenceCode());
			
			if(account != null)
			{
				sendParticipantsWaitingUpdateNotification(result.getConferenceCode());
				Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "onWaitingRoomCheckUpdate *success*");
				printWaitingRoomCheckerStatus();
			}

		}
		
		@Override
		public void onWaitingRoomCheckFinished(WaitingRoomChecker checker)
		{
			printWaitingRoomCheckerStatus();
			
			// An expired check for a cached PIN account is restarted only while the app is in
			// front. startAccountWaitingRoomCheck then replaces the expired cache entry.
			RendavoAccount account = getAccountMatching(checker.getAccount().getConferenceID());

			if(account!=null){
				String confCode = account.getConferenceID();

				if(m_waitingRoomCheckCache.containsKey(confCode))
				{				
					Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "onWaitingRoomCheckFinished --> confcode = {0} *success*", checker.getAccount().getConferenceID());				
					if(checker.isExpired())
					{
						if(isAppActive())
						{
							startAccountWaitingRoomCheck(account);
						}
					}
				}						
			}
		}
		
	};
	
	/**
	 * True only when the top activity of the foreground task belongs to the package named below
	 * and the keyguard is not restricting input. False when getRunningTasks(1) returns no task.
	 */
	public static boolean isAppActive()
	{
		 // getRunningTasks(1) asks for at most one task, the top one. An empty list returns false
		 // before the list is indexed.
		 ActivityManager am = (ActivityManager) AppClass.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE); 
		 KeyguardManager km = (KeyguardManager) AppClass.getInstance().getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE); 
		 
		 List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		 if (taskInfo.isEmpty()) return false;
		 ComponentName componentInfo = taskInfo.get(0).topActivity;

		 boolean screenIsOn = !km.inKeyguardRestrictedInputMode(); 
		 
		 // The package name is compared ignoring case, and the keyguard result is combined with a
		 // non-short-circuit &.
		 return componentInfo.getPackageName().equalsIgnoreCase("com.rendavo.android.mobilemeet")&screenIsOn; 
	}
	
	/**
	 * Keeps a cached checker that is active or not yet expired. Otherwise it drops that checker
	 * and queues a new one, unless the queue already holds a checker whose account is equal. It
	 * then starts the head, unless a start is already pending.
	 */
	public void startAccountWaitingRoomCheck(RendavoAccount account)
	{
		WaitingRoomChecker checker = m_waitingRoomCheckCache.get(account.getConferenceID());
		
		if(checker != null)
		{
			if(checker.isActive() || !checker.isExpired()){
				Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "startAccountWaitingRoomCheck *aborted* - keeping old check");
				return;
			}
			else
			{
				Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "startAccountWaitingRoomCheck *override* - removing old check");
				m_waitingRoomCheckCache.remove(account.getConferenceID());
				m_waitingRoomCheckQueue.remove(checker);				
			}
		}
		
		Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "startAccountWaitingRoomCheck *starting*");
		
		checker = new WaitingRoomChecker();
		checker.setListener(m_waitingRoomListener);
		checker.setAccount(account);
		
		boolean addNew = true;
		
		// Duplicates are found with RendavoAccount.equals, not by conference code alone.
		for(WaitingRoomChecker qc : m_waitingRoomCheckQueue)
		{
			if (qc.getAccount().equals(checker.getAccount()))
			{
				addNew = false;
				Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "startAccountWaitingRoomCheck --> confcode = {0} *already in queue*", checker.getAccount().getConferenceID());
				break;
			}
		}
		
		if(addNew)
		{
			m_waitingRoomCheckQueue.add(checker);
		
			Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "startAccountWaitingRoomCheck *added to queue*");
			
			printWaitingRoomCheckerStatus();
		}
		
		// While a head is being set up, its setup or skip callback starts the next checker, so
		// starting one here would run two setups at once.
		if(m_startNextFlag){
			return;
		}


		WaitingRoomChecker startChecker = m_waitingRoomCheckQueue.peek();
		
		if (startChecker != null)
		{
			startNextCheck(startChecker);
		}
		
	}



	/**
	 * Callers always pass the current head, which is why the skip paths poll. Heads whose account
	 * is gone, or whose code still has a live cached checker, are dropped and the next head is
	 * tried recursively. At the active limit the head stays queued and this method does not retry
	 * it.
	 */
	private void startNextCheck(WaitingRoomChecker startChecker)
	{
		if (startChecker == null)
		{
			return;
		}
		
		RendavoAccount account = getAccountMatching(startChecker.getAccount().getConferenceID());
		
		if (account == null)
		{
			
			Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "startNextCheck *abort* - account not found");
			m_waitingRoomCheckQueue.poll();
			WaitingRoomChecker nextQueuedChecker = m_waitingRoomCheckQueue.peek(); 
			
			if(nextQueuedChecker != null)
			{
				// Recursion depth grows by one for each consecutive head that is skipped.
				startNextCheck(nextQueuedChecker);
			}
			return;
		}
		String confCode = account.getConferenceID();		
		WaitingRoomChecker checker = m_waitingRoomCheckCache.get(confCode);
		
		if(checker != null)
		{
			if(checker.isActive() || !checker.isExpired()){
				Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "startNextCheck *aborted* - keeping old check");
				m_waitingRoomCheckQueue.poll();
				WaitingRoomChecker nextChecker = m_waitingRoomCheckQueue.peek(); 
				
				if(nextChecker != null)
				{
					startNextCheck(nextChecker);
				}
				return;
			}
			else
			{
				Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "startNextCheck *override* - removing old check");
				// The expired checker is only removed from the cache here; it is not cancelled.
				m_waitingRoomCheckCache.remove(confCode);
			}
		}
		
		
		int checkerCount = getWaitingRoomCheckActiveCount();
		
		if(checkerCount >= WAITING_ROOM_CHECK_ACTIVE_LIMIT)
		{
			Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "startNextCheck *abort* - too many active checkers");
			return;
		}
		
		Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "startNextCheck *starting*");
		// Cached before checkWaitingRoom, so the active count and getWaitingRoomCountForAccount
		// can see the new checker.
		m_waitingRoomCheckCache.put(confCode, startChecker);
		startChecker.checkWaitingRoom();

		m_startNextFlag = true;
		
		printWaitingRoomCheckerStatus();
	}

	/**
	 * Logs every queued checker, then every cached checker, with its active, setup and expired
	 * state.
	 */
	private void printWaitingRoomCheckerStatus()
	{
		for(WaitingRoomChecker tmpChecker : m_waitingRoomCheckQueue)
		{
			Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "printWaitingRoomCheckerStatus:queue:" + tmpChecker.getAccount().getConferenceID() + " active?" + (tmpChecker.isActive() ? "YES" : "NO") + " setup?" + (tmpChecker.isSetup() ? "YES" : "NO") + " expired?" + (tmpChecker.isExpired() ? "YES" : "NO"));
		}

		for(String key : m_waitingRoomCheckCache.keySet())
		{
			WaitingRoomChecker tmpChecker = m_waitingRoomCheckCache.get(key);
			
			Logger.defaultLogger.log(DEBUG_WAITING_TAGS, "printWaitingRoomCheckerStatus:cache:" + tmpChecker.getAccount().getConferenceID() + " active?" + (tmpChecker.isActive() ? "YES" : "NO") + " setup?" + (tmpChecker.isSetup() ? "YES" : "NO") + " expired?" + (tmpChecker.isExpired() ? "YES" : "NO"));
		}
	}
	
	/**
	 * Stores the flag and broadcasts with a null conference code, not a specific one.
	 */
	public void setWaitingRoomCheckCountAllFlag(boolean flag){
		
		m_waitingRoomCheckCountAllFlag = flag;
		
		sendParticipantsWaitingUpdateNotification(null);
	}
	
	/**
	 * Counts only cached checkers reporting active; checkers still waiting in the queue are not
	 * counted.
	 */
	public int getWaitingRoomCheckActiveCount()
	{
		int count = 0;
		for (String key : m_waitingRoomCheckCache.keySet())
		{
			WaitingRoomChecker checker = m_waitingRoomCheckCache.get(key);
			
			if (checker != null)
			{
				if (checker.isActive())
				{
					count++;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Applies drive records to local storage only, through the local add, edit and remove methods,
	 * so a received change is not sent back as a drive edit or delete.
	 */
	private GoogleDriveAdapter.DriveChangeObserver m_googleDriveObserver = new GoogleDriveAdapter.DriveChangeObserver() {
		
		@Override
		public void onRecordChanged(String table_name, String key, byte[] data) {
			String serializedAccount = "";
			try {
				// Java requires every runtime to support UTF-8, so the catch is not reached in
				// practice and the string stays empty only then.
				serializedAccount = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "received name: {0} data: {1}", key, serializedAccount);
			
            Intent i = new Intent("com.rendavo.android.mobileassistant.account_download");
            
            i.putExtra("com.rendavo.android.mobileassistant.account_download_status", "1");
            
            m_localBroadcastManager.sendBroadcast(i);
			
			RendavoAccount staticAccount;
			// A one-element array lets deserializeNoPin report whether the record had a PIN.
			boolean[] outHasPin = new boolean[1];
			try {
				Enumeration<String> splitString = GoogleDriveAdapter.enumerationSplit(serializedAccount, "\\|");
				staticAccount = RendavoAccount.deserializeNoPin(splitString, outHasPin);
				
				if (m_accounts.contains(staticAccount)) {
					// contains has just succeeded, so tailSet(x).first() is the stored account
					// comparing equal to x, which is the one with the same conference ID.
					RendavoAccount existingAccount = m_accounts.tailSet(staticAccount).first();
					
					/* keep the local id and pin; the pin is not synced */
					staticAccount.setID(existingAccount.getID());
					staticAccount.setPin(existingAccount.getPin());
					
					Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "editting local");
					boolean success = editLocalAccount(staticAccount);
					Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "edit success {0}", success);
				} else {
					Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "adding new");
					long id = addLocalAccount(staticAccount);
					Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "add id {0}", id);
					// New accounts without a unique code are uploaded again after the local add.
					// On the edit path, observers run twice: once inside editLocalAccount and
					// again below.
					if (id > -1 && !staticAccount.getIsUniqueCode()) {
						GoogleDriveService.addAccountToDrive(staticAccount);
					}
				}
				
				notifyRemoteChangeObservers();
			} catch (IllegalArgumentException e) {
				Logger.defaultLogger.logThrown(e, "{1} exception deserializing! skipping the record", DEBUG_DRIVE_TAGS[1]);
			}
		}
		
		@Override
		public void onRecordDeleted(String table_name, String key) {
			Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "remove received: {0}", key);
			RendavoAccount staticAccount = findAccountByConferenceCode(key);
			
			if (staticAccount != null) {
				Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "remove removing.");
				boolean success = removeLocalAccount(staticAccount);
				
				Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "remove success: {0}", success);
				
				notifyRemoteChangeObservers();
			} else {
				Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "remove nothing to remove.");
			}
		}
		
	};
}
