/*
 * Screen for choosing how a meeting repeats from five fixed options: none, daily, weekly, every
 * two weeks and monthly. An incoming recurrence string in REPEAT_INTENT_EXTRA is parsed into an
 * RRULE and mapped to a radio button. Done maps the checked button back to an RRULE and returns
 * its string under the same key with RESULT_OK. Tapping either a radio button or the row layout
 * around it selects that option through the shared radio group.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.CalendarEvent.RRULE;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

public class RepeatSelectionActivity extends PassProtectedActivity {
	/**
	 * Used for both input and output. The caller passes the current rule in and reads the chosen
	 * rule back under this key.
	 */
	public static final String REPEAT_INTENT_EXTRA = "com.rendavo.android.mobileassistant.repeat";

	private RadioGroup m_rbGroup;
	private RelativeLayout m_rlNoneContainer;
	private RadioButton m_rbNone;
	private RelativeLayout m_rlEveryDayContainer;
	private RadioButton m_rbEveryDay;
	private RelativeLayout m_rlEveryWeekContainer;
	private RadioButton m_rbEveryWeek;
	private RelativeLayout m_rlEvery2WeeksContainer;
	private RadioButton m_rbEvery2Weeks;
	private RelativeLayout m_rlEveryMonthContainer;
	private RadioButton m_rbEveryMonth;

	private View.OnClickListener m_onDoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The target class is never started; the intent only carries result data through
			// setResult.
			Intent data = new Intent(RepeatSelectionActivity.this, AddMeetingActivity.class);
			int checkedRButtonId = m_rbGroup.getCheckedRadioButtonId();
			// If nothing is checked, the id is -1 and findViewById gives null, so getRRULEByRadio
			// returns RRULE(""). handleIntent always checks one button, so this is normally not
			// reached.
			RadioButton checkedRButton = (RadioButton) findViewById(checkedRButtonId);
			data.putExtra(REPEAT_INTENT_EXTRA, getRRULEByRadio(checkedRButton).toString());

			setResult(Activity.RESULT_OK, data);
			finish();
		}
	};
	
	private View.OnClickListener m_onCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	};
	
	private View.OnClickListener m_layoutOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RelativeLayout container = (RelativeLayout) v;
			// This listener is attached only to the five row containers, so the lookup finds a
			// matching button.
			RadioButton rbutton = getRadioButtonByContainer(container);
			int checkedId = rbutton.getId();
			// The previous selection is cleared before the new id is checked. Tapping a row and
			// tapping its button reach the same state.
			m_rbGroup.clearCheck();
			m_rbGroup.check(checkedId);
		}
	};

	private View.OnClickListener m_rbOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RadioButton rbutton = (RadioButton) v;
			m_rbGroup.clearCheck();
			m_rbGroup.check(rbutton.getId());
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.repeat_selection);
		
		// configure the support action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();
		
        switchBackground();

        m_rbGroup = (RadioGroup) findViewById(R.id.repeat_type_group);
        m_rbNone = (RadioButton) findViewById(R.id.radio_repeat_none);
        m_rbNone.setOnClickListener(m_rbOnClickListener);
        m_rlNoneContainer = (RelativeLayout)findViewById(R.id.repeat_none);
        m_rlNoneContainer.setOnClickListener(m_layoutOnClickListener);
        
        m_rbEveryDay = (RadioButton) findViewById(R.id.radio_repeat_every_day);
        m_rbEveryDay.setOnClickListener(m_rbOnClickListener);
        m_rlEveryDayContainer = (RelativeLayout)findViewById(R.id.repeat_every_day);
        m_rlEveryDayContainer.setOnClickListener(m_layoutOnClickListener);
        
        m_rbEveryWeek = (RadioButton) findViewById(R.id.radio_repeat_every_week);
        m_rbEveryWeek.setOnClickListener(m_rbOnClickListener);
        m_rlEveryWeekContainer = (RelativeLayout)findViewById(R.id.repeat_every_week);
        m_rlEveryWeekContainer.setOnClickListener(m_layoutOnClickListener);
        
        m_rbEvery2Weeks = (RadioButton) findViewById(R.id.radio_repeat_every_2_weeks);
        m_rbEvery2Weeks.setOnClickListener(m_rbOnClickListener);
        m_rlEvery2WeeksContainer = (RelativeLayout)findViewById(R.id.repeat_every_2_weeks);
        m_rlEvery2WeeksContainer.setOnClickListener(m_layoutOnClickListener);
        
        m_rbEveryMonth = (RadioButton) findViewById(R.id.radio_repeat_every_month);
        m_rbEveryMonth.setOnClickListener(m_rbOnClickListener);
        m_rlEveryMonthContainer = (RelativeLayout)findViewById(R.id.repeat_every_month);
        m_rlEveryMonthContainer.setOnClickListener(m_layoutOnClickListener);
        
		TextView headlineText = (TextView) findViewById(R.id.secondary_header_bar_title);
		headlineText.setText(R.string.txtRepeat);

		ImageButton imgbtn = (ImageButton) findViewById(R.id.btn_done);
		imgbtn.setOnClickListener(m_onDoneListener);

		imgbtn = (ImageButton) findViewById(R.id.btn_cancel);
		imgbtn.setOnClickListener(m_onCancelListener);

	}

	@Override
	public void onResume() {
		super.onResume();

		handleIntent();
        switchBackground();
	}

	public void switchBackground() {
		Resources res = getResources();
		int colorRole = BrandManager.getInstance().getBackgroundColor();

		Drawable wallpaper = res.getDrawable(R.drawable.homescreen_tile);

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.repeat_selection);

		wallpaper.setColorFilter(colorRole, PorterDuff.Mode.DST_ATOP);

		mainLayout.setBackground(wallpaper);
	}

	private void handleIntent() {
		Intent data = getIntent();
		String rrule = data.getStringExtra(REPEAT_INTENT_EXTRA);
		// Runs on each resume, so the selection is reset from the intent and any choice made
		// before a pause is lost. With no extra, "none" is selected.
		if (rrule != null) {
			RadioButton checkedRButton = getRadioByRRULE(new RRULE(rrule));
			m_rbGroup.clearCheck();
			m_rbGroup.check(checkedRButton.getId());
		}
		else {
			m_rbGroup.clearCheck();
			m_rbGroup.check(m_rbNone.getId());
		}
	}
	
	private RadioButton getRadioByRRULE(RRULE rrule)
	{
		// Defaults to "none", so a rule that matches no option (for example a yearly rule) shows
		// as no repeat. The checks are not chained with else, so if several matched, the last one
		// would win.
		RadioButton result = m_rbNone;
		
		if (rrule != null) {
			
			if (rrule.isSameRecurrence("", 1)) {
				result = m_rbNone;
			}
			
			if (rrule.isSameRecurrence("DAILY", 1)) {
				result = m_rbEveryDay;
			}
			
			if (rrule.isSameRecurrence("WEEKLY", 1)) {
				result = m_rbEveryWeek;
			}
			
			if (rrule.isSameRecurrence("WEEKLY", 2)) {
				result = m_rbEvery2Weeks;
			}
			
			if (rrule.isSameRecurrence("MONTHLY", 1)) {
				result = m_rbEveryMonth;
			}
		}
		
		return result;
	}
	
	private RRULE getRRULEByRadio(RadioButton rbutton) {
		// Returned only for a null button. Choosing "none" gives RRULE("", 1) instead.
		RRULE result = new RRULE("");
		
		if (rbutton != null) {
			if (rbutton.equals(m_rbNone)) {
				result = new RRULE("", 1);
			}
			
			if (rbutton.equals(m_rbEveryDay)) {
				result = new RRULE("DAILY", 1);
			}
			
			if (rbutton.equals(m_rbEveryWeek)) {
				result = new RRULE("WEEKLY", 1);
			}
			
			if (rbutton.equals(m_rbEvery2Weeks)) {
				// For example, the every-two-weeks button yields RRULE("WEEKLY", 2), whose string
				// goes back to the caller.
				result = new RRULE("WEEKLY", 2);
			}
			
			if (rbutton.equals(m_rbEveryMonth)) {
				result = new RRULE("MONTHLY", 1);
			}	
		}
		return result;
	}
	
	private RadioButton getRadioButtonByContainer(RelativeLayout container) {
		// Compares by reference against the stored containers and returns null for any other view.
		if (container == m_rlNoneContainer)
			return m_rbNone;
		if (container == m_rlEveryDayContainer)
			return m_rbEveryDay;
		if (container == m_rlEveryWeekContainer)
			return m_rbEveryWeek;
		if (container == m_rlEvery2WeeksContainer)
			return m_rbEvery2Weeks;
		if (container == m_rlEveryMonthContainer)
			return m_rbEveryMonth;
		return null;
	}
}
