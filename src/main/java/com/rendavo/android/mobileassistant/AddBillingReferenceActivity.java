/*
 * Screen for adding a new billing reference or editing an existing one through a name field and a
 * code field. onCreate wires the buttons and text watchers; onResume and onNewIntent call
 * handleIntent, which reads the id extra and, for a positive id, loads the stored reference into
 * m_billingReference and the fields and switches to edit mode. Each keystroke is written into
 * m_billingReference by the watchers. The done listener checks that both values are non-empty,
 * then edits or adds through the active account's BillingReferenceManager, returning the id with
 * RESULT_OK on success or showing an error alert.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.BillingReference;
import com.rendavo.android.mobileassistant.models.BillingReferenceManager;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

public class AddBillingReferenceActivity extends PassProtectedActivity
{
	private ImageButton m_btDone;
	private ImageButton m_btCancel;

	//Fields
	private EditText m_edName;
	private EditText m_edCode;

	/**
	 * Working reference that the text watchers change on every keystroke and that the done
	 * listener saves; handleIntent only replaces it when the intent carries a positive id.
	 */
	BillingReference m_billingReference = new BillingReference();
	/**
	 * Decides whether done calls editBillingReference or addBillingReference, and which error text
	 * is shown if saving fails.
	 */
	private boolean m_shouldEdit = false;

	/**
	 * Key for the reference id, read from the launching intent and written into the result intent
	 * on a successful save.
	 */
	public static final String BILL_REF_ID_EXTRA = "com.rendavo.android.mobileassistant.billrefid";
	public static final String BILL_REF_ID2_EXTRA = "com.rendavo.android.mobileassistant.billrefid2";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_billing_reference);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();

		// Initialize components
		switchBackground();

		m_btDone = (ImageButton) findViewById(R.id.button_done);
		m_btDone.setOnClickListener(m_onDoneListener);

		m_btCancel = (ImageButton) findViewById(R.id.button_cancel);
		m_btCancel.setOnClickListener(m_onCancelListener);

		// Get the fields and attach the text watchers
		m_edName = (EditText) findViewById(R.id.edit_name);
		// The watchers are attached here, before handleIntent runs in onResume, so the setText
		// calls there also fire them and write whatever cropRightUIString returned back into
		// m_billingReference.
		m_edName.addTextChangedListener(m_nameWatcher);

		m_edCode = (EditText) findViewById(R.id.edit_code);
		m_edCode.addTextChangedListener(m_refCodeWatcher);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs on every resume, so with an id extra present, coming back to this screen refills
		// the fields from the stored reference.
		handleIntent();

		switchBackground();
	}

	/**
	 * Tints the tile drawable with the brand colour in DST_ATOP mode, so the brand colour shows
	 * where the tile is transparent and the tile's own pixels stay on top, then uses it as the
	 * layout background.
	 */
	public void switchBackground()
	{
		Resources resource = this.getResources();
		int brandColor = BrandManager.getInstance().getBackgroundColor();
		Drawable myDrawable = resource.getDrawable(R.drawable.homescreen_tile);
		RelativeLayout myRelativeLayout;
		myRelativeLayout = (RelativeLayout) findViewById(R.id.add_billing_reference);
		myDrawable.setColorFilter(brandColor, PorterDuff.Mode.DST_ATOP);

		myRelativeLayout.setBackground(myDrawable);
	}

	public void handleIntent()
	{
		//Check for a billing reference to edit
		Intent data = getIntent();
		// A missing extra yields -1; only ids above zero select edit mode, so both -1 and 0 lead
		// to add mode.
		long lBillRefID = data.getLongExtra(BILL_REF_ID_EXTRA, -1);

		if (lBillRefID > 0)
		{
			//Grab Entry and fill fields here, set EDIT TO TRUE
			BillingReferenceManager billingReferenceManager = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager();
			BillingReference billingReference = billingReferenceManager.getBillingReferenceById(lBillRefID);

			if (billingReference != null)
			{
				// Edits go into a new BillingReference built from the stored one, not into the
				// instance the manager returned, until done saves it.
				m_billingReference = new BillingReference(billingReference);
			}
			else
			{
				m_billingReference = new BillingReference();
			}

			// The name is limited to 20 and the code to 26 by the crop helper before display.
			String crop = UtilityManager.getInstance().cropRightUIString(m_billingReference.getName().toString(), 20);
			m_edName.setText(crop);

			crop = UtilityManager.getInstance().cropRightUIString(m_billingReference.getReferenceCode(), 26);
			m_edCode.setText(crop);

			m_shouldEdit = true;
		}
		else
		{
			m_shouldEdit = false;
		}
	}

	// Listeners
	TextWatcher m_nameWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count)
		{
			//This should get called after beforeTextChanged and before afterTextChanged
			String nameString = s.toString();
			// The whole text is stored as the first name only; the done listener later rebuilds
			// the Name from its string form.
			m_billingReference.getName().setFirstName(nameString);
		}
	};

	TextWatcher m_refCodeWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count)
		{
			//This should get called after beforeTextChanged and before afterTextChanged
			String codeString = s.toString();
			m_billingReference.setReferenceCode(codeString);
		}
	};

	// Listeners
	private View.OnClickListener m_onDoneListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Same object as m_billingReference, not a copy, so the setters below act on the
			// working reference.
			BillingReference theEntry = m_billingReference;

			String m_strName = theEntry.getName().toString();
			String m_strRefCode = theEntry.getReferenceCode();

			// Wraps the full name text as the first part, with an empty string as the second part.
			Name nameHolder = new Name(m_strName, new String());

			// Check if the entry is valid
			if ( !("".equals(m_strName) ) && !("".equals(m_strRefCode)) )
			{
				theEntry.setName(nameHolder);
				theEntry.setReferenceCode(m_strRefCode);

				boolean bSuccess = false;
				BillingReferenceManager billingReferenceManager = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager();
				if (m_shouldEdit)
				{
					// An edit counts as saved only when the manager returns true.
					if (billingReferenceManager.editBillingReference(theEntry, true) == true)
					{
						bSuccess = true;
					}
				}
				else
				{
					// An add counts as saved only for a returned id above zero; 0 or a negative
					// value leads to the add error alert.
					long lVal = billingReferenceManager.addBillingReference(theEntry, true);
					if (lVal > 0)
					{
						bSuccess = true;
					}
				}

				if (bSuccess)
				{
					Intent resultIntent = new Intent();
					// Hands the reference's id back to the caller under the same key used to
					// launch this screen.
					resultIntent.putExtra(BILL_REF_ID_EXTRA, theEntry.getID());
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
				else
				{
					AlertMessage alertMessage;
					//there was a problem adding to the database
					if (m_shouldEdit)
					{
						alertMessage = new AlertMessage(AddBillingReferenceActivity.this,
								getString(R.string.Error),
								getString(R.string.errorEditBillingCode),
								getString(R.string.BTNok));
					}
					else
					{
						alertMessage = new AlertMessage(AddBillingReferenceActivity.this,
								getString(R.string.Error),
								getString(R.string.errorAddBillingCode),
								getString(R.string.BTNok));
					}
					alertMessage.showAlert();
				}
			}
			else
			{
				AlertMessage alertMessage = new AlertMessage(AddBillingReferenceActivity.this,
						getString(R.string.Error),
						getString(R.string.errorBillingCode),
						getString(R.string.BTNok));
				alertMessage.showAlert();
			}
		}
	};

	private View.OnClickListener m_onCancelListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Cancelling returns no data, so the caller sees only RESULT_CANCELED.
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		// handleIntent reads getIntent(), so the new intent must be stored first or the old extras
		// would be read again.
		setIntent(intent);
		handleIntent();
	}
};
