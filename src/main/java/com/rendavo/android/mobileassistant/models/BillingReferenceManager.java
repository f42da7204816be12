/*
 * Keeps a sorted in-memory cache of one account's billing references in step with a database
 * table, and can mirror each change to GoogleDriveService. Each write method opens the adapter and
 * writes the row. It updates the cached TreeSet only when that write succeeds, pushes the change
 * to Drive when asked, and closes the adapter in a finally block. The cache fills through Load the
 * first time it is read while empty. An SQLException during a write is swallowed, so callers see
 * only the -1 or false result.
 */
package com.rendavo.android.mobileassistant.models;

import android.database.Cursor;
import android.database.SQLException;

import com.rendavo.android.mobileassistant.services.GoogleDriveService;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class BillingReferenceManager
{
	private static final String TAG = "BILLING_GOOGLE_DRIVE";
	
	private long m_accountID = -1;
	private BillingReferenceDBAdapter m_dbHelper;
	
	/**
	 * The comparator decides ordering and duplicates, so contains, add and remove use its
	 * name-and-code rule rather than equals alone.
	 */
	private TreeSet<BillingReference> m_billingReferences = 
			new TreeSet<BillingReference>(new BillingReferenceComparator());
	
	public TreeSet<BillingReference> getBillingReferences()
	{
		// An empty set triggers a load, so an account with no rows queries the database on every
		// call; a failed load leaves the set empty.
		if(m_billingReferences.size() == 0)
		{
			try
			{
				Load();
			}
			catch(SQLException e){}
		}
		
		return m_billingReferences;
	}
	
	public void setAccountID(long _accountID)
	{
		m_accountID = _accountID;
	}
	
	public long getAccountID()
	{
		return m_accountID;
	}
	
	private boolean checkBillingRefExistance(BillingReference _br)
	{
		return m_billingReferences.contains(_br);
	}
	
	/**
	 * Account ID -1 means no account. removeAllBillingReferences refuses to run for it, and Load
	 * still queries accountid=-1.
	 */
	BillingReferenceManager()
	{
		setAccountID(-1);
		m_dbHelper = new BillingReferenceDBAdapter("billingref", BillingReferenceDbTable.getAllColumns());
	}
	
	BillingReferenceManager(long _accountID)
	{
		setAccountID(_accountID);
		m_dbHelper = new BillingReferenceDBAdapter("billingref", BillingReferenceDbTable.getAllColumns());
	}
	
	public long addBillingReference(BillingReference _br, final boolean _asynchronous)
	{
		long id = -1;
		
		// A null reference, or one matching a cached entry by name and code, is rejected with -1
		// before the database is touched.
		if(_br != null && !checkBillingRefExistance(_br))
		{
			try
			{
				m_dbHelper.open();
				
				// The reference takes this manager's account before the insert, overwriting
				// whatever account it carried.
				_br.setAccountID(m_accountID);
				
				id = m_dbHelper.insertObject(_br);
				// Only a real row ID updates the object and the cache, so a failed insert leaves
				// the cache unchanged.
				if(id != -1)
				{
					_br.setID(id);
					m_billingReferences.add(_br);
					
					if(_asynchronous)
						GoogleDriveService.addBillingReferenceToDrive(_br);
				}					
			}
			catch(SQLException e) {}
			finally
			{
				m_dbHelper.close();
			}	
		}
		
		return id; 
	}
	
	public boolean removeBillingReference(long _id, final boolean _asynchronous)
	{
		boolean success = false;
		BillingReference br = new BillingReference();
		
		if(_id >= 0)
		{
			try
			{
				m_dbHelper.open();
				success = m_dbHelper.deleteObject(_id);
				if(success)
				{
					// The set is ordered by the comparator, not by ID, so the entry is found by
					// scanning.
					Iterator<BillingReference> iterator = m_billingReferences.iterator();
					while(iterator.hasNext())
					{
						BillingReference brItem = iterator.next();
						if(brItem.getID() == _id)
						{
							br = brItem;
							break;
						}
					}
					
					m_billingReferences.remove(br);
					
					if(_asynchronous)
						GoogleDriveService.deleteBillingReferenceInDrive(br);
				}				
			}
			catch(SQLException e) {}
			finally
			{
				m_dbHelper.close();
			}
		}
		
		return success;
	}
	
	public boolean removeAllBillingReferences()
	{
		boolean success = false;
		
		// With no account the where clause would read accountid=-1, so the method returns false
		// instead.
		if(m_accountID >= 0)
		{		
			try
			{
				m_dbHelper.open();
				String where = "accountid=" + m_accountID;
				success = m_dbHelper.deleteManyObjects(where);
				if(success)
					m_billingReferences.clear();
			}
			catch(SQLException e) {}
			finally
			{
				m_dbHelper.close();
			}	
		}
		
		return success;
	}
	
	public boolean editBillingReference(BillingReference _br, boolean _asynchronous)
	{
		boolean success = false;

		if(_br != null)
		{
			try
			{
				m_dbHelper.open();
				// The row is chosen by the ID already on _br, and the cached copy is swapped only
				// after the database update succeeds.
				success = m_dbHelper.updateObject(_br.getID(), _br);
				if(success)
				{
					BillingReference br = null;					
					
					for(BillingReference brItem : m_billingReferences)
					{
						if(brItem.getID() == _br.getID())
						{
							br = brItem;
							break;
						}
					}
					
					if(br != null)
					{
						// The account and ID are copied from the cached entry so the replacement
						// keeps them. The old entry is removed first because an edited name can
						// sort into a different place.
						_br.setAccountID(br.getAccountID());
						_br.setID(br.getID());
						
						m_billingReferences.remove(br);					
						// The result becomes the set's add result. If no cached entry had this ID,
						// success stays true from the database update alone.
						success = m_billingReferences.add(_br);
						
						if(_asynchronous)
							GoogleDriveService.editBillingReferenceInDrive(_br);
					}
				}				
			}
			catch(SQLException e) {}
			finally
			{
				m_dbHelper.close();
			}	
		}
		
		return success;
	}
	
	/**
	 * Rows are added to the existing set without clearing it, so calling Load on a filled set
	 * relies on the comparator to drop duplicates.
	 */
	public void Load() throws SQLException
	{
		m_dbHelper.open();
		
		String where = "accountid=" + m_accountID;
		Cursor folderCursor = m_dbHelper.fetchAllObjects(where, null);
		if (folderCursor != null) 
		{
			folderCursor.moveToFirst();			
			// Load the objects
			while (folderCursor.isAfterLast() == false) 
			{
				// A row missing any of the named columns makes getColumnIndexOrThrow throw
				// IllegalArgumentException, and only that row is skipped.
				try
				{
					int ID = folderCursor.getInt(folderCursor.getColumnIndexOrThrow("_id")); 
					String firstName = folderCursor.getString(folderCursor.getColumnIndexOrThrow("firstname"));
					String lastName = folderCursor.getString(folderCursor.getColumnIndexOrThrow("lastname"));
					String refCode = folderCursor.getString(folderCursor.getColumnIndexOrThrow("refcode"));
					int accountID = folderCursor.getInt(folderCursor.getColumnIndexOrThrow("accountid"));	
					
					Name name = new Name(firstName, lastName);
					BillingReference br = new BillingReference(name, refCode, accountID);
					br.setID(ID);
					m_billingReferences.add(br);
				}
				catch (IllegalArgumentException ex) {}

				folderCursor.moveToNext();
			}

			// always close the cursor
			folderCursor.close();
		}
		
		m_dbHelper.close();
	}
	
	public BillingReference getBillingReferenceById(long _id)
	{
		BillingReference result = null;
		
		if(m_billingReferences.size() == 0)
			Load();
			
		for(BillingReference br : m_billingReferences)
		{
			if(_id == br.getID())
			{
				result = br;
				break;
			}
		}
			
		return result;
	}
	
	/**
	 * Reads only the cache and never loads. A match needs equal name strings and equal reference
	 * codes.
	 */
	public BillingReference getBillRefByNameAndCode(Name _name, String _refCode)
	{
		if(_name != null && _refCode != null)
		{
			for(BillingReference br : m_billingReferences)
			{
				if(_name.toString().equals(br.getName().toString()) && _refCode.equals(br.getReferenceCode()))
					return br;
			}
		}
		
		return null;
	}
	
	public class BillingReferenceComparator implements Comparator<BillingReference>
	{
		@Override
		public int compare(BillingReference lhs, BillingReference rhs)
		{
			String name = lhs.getName().toString();
			String otherName = rhs.getName().toString();
			
			int result = 0;
			
			// Returning 0 for the same name and code makes the set treat the two as one entry,
			// which is how addBillingReference rejects duplicates.
			if(lhs.equals(rhs))
				return result;
			
			if(name.equals(otherName) && lhs.getReferenceCode().equals(rhs.getReferenceCode()))
				return result;
			
			result = name.compareTo(otherName);
			// Equal names with different codes get -1 instead of 0, so both stay in the set; two
			// references for the same person with codes A and B both remain.
			result = (result == 0) ? -1 : result;
			
			return result;
		}
	}
}
