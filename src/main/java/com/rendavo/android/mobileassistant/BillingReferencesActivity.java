/*
 * Shows the active account's billing references as a list and lets the user add, edit and delete
 * them, and toggle whether the account prompts for a reference. The list is backed by
 * SimpleSetCustomAdapter over the set returned by the account's BillingReferenceManager. The add
 * entry comes from a context menu on the surrounding layout, delete from a context menu on the
 * list, and editing from a tap on a row. Adding and editing both start AddBillingReferenceActivity
 * with REQUEST_REFERENCE, and onActivityResult redraws the list when it returns RESULT_OK. The
 * checkbox writes its state through AccountManager on each click and is reloaded from the account
 * in every onResume.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.BillingReference;
import com.rendavo.android.mobileassistant.models.BillingReferenceManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobilemeet.R;

import java.util.TreeSet;

public class BillingReferencesActivity extends OptionsMenuActivity
{
	//Request codes: 
	public static final int REQUEST_REFERENCE = 0;
	
	private SimpleSetCustomAdapter m_adapter;
	private ListView m_listView;
	private LinearLayout m_grandParentLayout;
	private CheckBox m_cbPromptReference;
	
	/* (non-Javadoc)
	 * @see com.rendavo.android.mobileassistant.OptionsMenuActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState ) ;
		this.setContentView( R.layout.billing_references) ;
		
		m_grandParentLayout = (LinearLayout)findViewById( R.id.layot_grand_parent );
		// Registering the outer layout gives a long press outside the list rows the context menu
		// with the add entry; see onCreateContextMenu.
		registerForContextMenu( m_grandParentLayout );
		
		m_listView = (ListView)findViewById( R.id.bill_ref_list ) ;
		
		RendavoAccount account = AccountManager.getInstance().getActiveAccount();
		BillingReferenceManager billRefMan = account.getBillingReferenceManager();
		
		// The adapter keeps this set and reads it anew on each getCount and getItem call.
		m_adapter = new SimpleSetCustomAdapter( this, billRefMan.getBillingReferences() );
		m_listView.setAdapter( m_adapter );
		
		this.registerForContextMenu( m_listView );
		
		m_cbPromptReference = (CheckBox) findViewById( R.id.checkbox_inner_right );
		
		m_cbPromptReference.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CheckBox cb = (CheckBox)v ;
				AccountManager aMan = AccountManager.getInstance() ;
				RendavoAccount account = aMan.getActiveAccount() ;
				// The flag is stored per account ID and matches the box's checked state after the
				// click.
				if( cb.isChecked() )
				{
					aMan.setPromptForReferenceFlag( account.getID() , true ) ;
				}
				else
				{
					aMan.setPromptForReferenceFlag( account.getID() , false ) ;
				}
			}
		} );
	}
	
	
	/* (non-Javadoc)
	 * @see com.rendavo.android.mobileassistant.OptionsMenuActivity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Runs after onCreate and on every return to the screen, so the box shows the flag stored
		// for the currently active account.
		setupCheckBoxValue();
	}


	private void setupCheckBoxValue()
	{
		AccountManager aMan = AccountManager.getInstance() ;
		RendavoAccount account = aMan.getActiveAccount() ;
		m_cbPromptReference.setChecked( account.getPromptForReference() );
	}
	
	/* (non-Javadoc)
	 * @see com.rendavo.android.mobileassistant.OptionsMenuActivity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu( menu, v, menuInfo);
		
		MenuInflater inflater = this.getMenuInflater() ;
		
		// This is an exact class comparison: a long press on the list itself gets the delete menu,
		// and any other registered view, here the outer layout, gets the add menu.
		if(v.getClass().equals( ListView.class ) )
		{
			inflater.inflate( R.menu.delete_billing_reference_menu, menu );
		}
		else
		{
			inflater.inflate( R.menu.add_billing_reference_menu, menu );
		}
		menu.setHeaderTitle( R.string.billingReferences );
		menu.setHeaderIcon( R.drawable.menu_icon_more );
	}
	
	/* (non-Javadoc)
	 * @see com.rendavo.android.mobileassistant.OptionsMenuActivity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean bRetVal = true ;
		
		switch( item.getItemId() )
		{
			case R.id.add_bill_ref_mnu_item:
			{
				Intent intent = new Intent( this, AddBillingReferenceActivity.class ) ;
				this.startActivityForResult( intent, REQUEST_REFERENCE );
				break ;
			}
			case R.id.delete_bill_ref_mnu_item:
			{
				// The menu info's position is the long-pressed row's index in the adapter, which
				// getItem maps to the reference at that place in the set's iteration order.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo() ;
				int position = info.position ;
				
				Object o = m_adapter.getItem( position ) ;
				if( o != null )
				{
					BillingReference billReff = (BillingReference) o;
					RendavoAccount account = AccountManager.getInstance().getActiveAccount() ;
					BillingReferenceManager billRefMan = account.getBillingReferenceManager();
					// The list is redrawn only when the manager reports that the removal
					// succeeded; on failure the row stays as shown.
					boolean result = billRefMan.removeBillingReference( billReff.getID(), true );
					if( result )
					{
						m_adapter.notifyDataSetChanged();
					}
				}
				break ;
			}
			default:
			{
				bRetVal = super.onContextItemSelected( item );
			}
		}
		return bRetVal ;
	}
	
	/* (non-Javadoc)
	 * @see com.rendavo.android.mobileassistant.OptionsMenuActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data ) ;
		// Adding and editing both use REQUEST_REFERENCE, so a RESULT_OK from either one redraws
		// the list; a cancelled screen leaves it unchanged.
		if( requestCode == REQUEST_REFERENCE && resultCode == RESULT_OK )
		{
			m_adapter.notifyDataSetChanged() ;
		}
	}
	
	/**
	 * List adapter over a sorted set of references that picks one of four row layouts by position,
	 * so the first, middle, last and only rows can be drawn differently.
	 */
	private static class SimpleSetCustomAdapter extends BaseAdapter
	{
		private static final int ITEM_TYPE_TOP = 0 ;
		private static final int ITEM_TYPE_CENTER = 1 ;
		private static final int ITEM_TYPE_BOTTOM = 2 ;
		private static final int ITEM_TYPE_SINGLE = 3 ;
		
		private Activity m_parentActivity ;
		private TreeSet<BillingReference> m_items;
		private LayoutInflater m_Inflater;
		
		private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick( View v )
			{
				// Returning false leaves the long press unconsumed by the row.
				return false;
			}
		};
		
		private View.OnClickListener m_valueClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Opens the edit screen for the row's reference, passing its ID as an extra, with
				// the request code that makes onActivityResult refresh the list.
				Intent intent = new Intent( m_parentActivity, AddBillingReferenceActivity.class ) ;
				ViewHolder holder = (ViewHolder) v.getTag() ;
				intent.putExtra( "com.rendavo.android.mobileassistant.billrefid", ((BillingReference)holder.tag).getID() );
				m_parentActivity.startActivityForResult( intent, REQUEST_REFERENCE );
			}
		};
		
		public SimpleSetCustomAdapter( Activity parent, TreeSet<BillingReference> items)
		{
			m_parentActivity = parent ;
			m_Inflater = LayoutInflater.from( m_parentActivity ) ;
			m_items = items;
		}
		
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			ViewHolder holder ;
			
			BillingReference o = (BillingReference) getItem(position);
			int type = getItemViewType( position );
			
			// A recycled view already matches this position's type, since the list reuses views
			// only of the type given by getItemViewType. New views are inflated from their type's
			// layout and get their listeners and holder once.
			if( convertView == null )
			{
				switch( type )
				{
					case ITEM_TYPE_BOTTOM :
					{
						convertView = m_Inflater.inflate( R.layout.list_item_billing_reference_bottom, parent, false) ;
						break;
					}
					case ITEM_TYPE_CENTER :
					{
						convertView = m_Inflater.inflate( R.layout.list_item_billing_reference_center, parent, false) ;
						break ;
					}
					case ITEM_TYPE_TOP :
					{
						convertView = m_Inflater.inflate( R.layout.list_item_billing_reference_top, parent, false) ;
						break ;
					}
					case ITEM_TYPE_SINGLE :
					{
						convertView = m_Inflater.inflate(  R.layout.list_item_billing_reference, parent, false);
						break;
					}
				}
				
				RelativeLayout rl = (RelativeLayout) convertView.findViewById( R.id.layout_parent );
				rl.setOnClickListener( m_valueClickListener );
				rl.setOnLongClickListener( m_listenerLong ) ;
				
				holder = new ViewHolder() ;
				holder.tvUp = (TextView)convertView.findViewById( R.id.label_left_up) ;
				holder.tvDown = (TextView)convertView.findViewById( R.id.label_left_down) ;
				convertView.setTag( holder );
				
			}
			else
			{
				holder = (ViewHolder) convertView.getTag() ;
			}
			
			// The holder is updated on every bind, recycled or not, so it points at the reference
			// now shown in this row.
			holder.tag = o ;
			if( o != null && holder != null )
			{
				if( holder.tvUp != null )
				{
					//Crop to keep the text from overlapping:
					String name = UtilityManager.getInstance().cropRightUIString( o.getName().toString(), 20 );
					holder.tvUp.setText( name );
				}
				if( holder.tvDown != null )
				{
					//Crop to keep the text from overlapping:
					String code = UtilityManager.getInstance().cropRightUIString( o.getReferenceCode(), 26 );
					holder.tvDown.setText( code );
				}
			}
			
			return convertView ;
		}
		
		
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getViewTypeCount()
		 */
		@Override
		public int getViewTypeCount()
		{
			// Must equal the number of ITEM_TYPE constants, since every value getItemViewType
			// returns has to lie between 0 and this count minus one.
			return 4 ;
		}
		
		/* (non-Javadoc)
		 * @see android.widget.BaseAdapter#getItemViewType(int)
		 */
		@Override
		public int getItemViewType( int position )
		{
			int result;
			int itemsNum = m_items.size() ;
			
			// A single item takes the SINGLE layout before the position is checked. Otherwise,
			// with 3 items for example, position 0 is TOP, 1 is CENTER and 2 is BOTTOM.
			if( itemsNum == 1 )
			{
				result = ITEM_TYPE_SINGLE ;
			}
			else if( position == 0 )
			{
				result = ITEM_TYPE_TOP ;
			}
			else if( position == itemsNum - 1 )
			{
				result = ITEM_TYPE_BOTTOM ;
			}
			else
			{
				result = ITEM_TYPE_CENTER ;
			}
			return result ;
		}
		
		/**
		 * Class to reuse the views instances in adapter. Holds the instances of child views. 
		 *
		 */
		static class ViewHolder
		{
			TextView tvUp ;
			TextView tvDown;
			Object tag ;
		}
		
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount()
		{
			return m_items.size();
		}
		
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem( int position )
		{
			//A set has no index access, so walk it up to the requested position.
			if( position > m_items.size() -1 )
			{
				return null ;
			}
			
			// Walks the set linearly in its sorted order: for position 2 the loop skips two
			// references and returns the third. A negative position passes the bounds check above
			// but never matches, so null is returned.
			int innerPosition = 0 ;
			for( BillingReference ref :  m_items )
			{
				if( innerPosition == position )
				{
					return ref ;
				}
				innerPosition++ ;
			}
			
			return null ;
		}
		
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId( int position )
		{
			// The position doubles as the ID, so a reference's ID shifts when references before it
			// are added or removed.
			return position ;
		}
	}
}
