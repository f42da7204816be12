/*
 * Lets the user edit a notes string handed in through the launching intent and returns it to the
 * caller. onCreate builds the screen and wires the done and cancel buttons. On the first onResume
 * the intent's text is copied into the edit field. Done returns the edited text under
 * NOTES_INTENT_EXTRA with RESULT_OK, and cancel returns RESULT_CANCELED with no data. Each resume
 * also re-tints the background with the current brand colour.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

public class NotesEntryActivity extends PassProtectedActivity {
	/**
	 * Key used both for the incoming notes in the launching intent and for the edited notes in the
	 * result intent.
	 */
	public static final String  NOTES_INTENT_EXTRA = "com.rendavo.android.mobileassistant.notes";
	EditText m_edNotes;
	/**
	 * Guards against copying the intent's text into the field more than once; set in onCreate and
	 * in onResume.
	 */
	private boolean m_notesLoaded;
	private View.OnClickListener m_onDoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String notes = m_edNotes.getText().toString();
			Intent intent = new Intent();
			intent.putExtra(NOTES_INTENT_EXTRA, notes);
			// The caller reads the edited text from this intent's extra in its activity result.
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private View.OnClickListener m_onCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// No data intent is sent, so the caller gets only the cancelled result code.
			setResult(RESULT_CANCELED, null);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notes_entry);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();

        switchBackground();
		m_edNotes = (EditText) findViewById(R.id.edit_notes);
		// A restored activity counts as already loaded, so the intent's text does not overwrite
		// the restored state.
		m_notesLoaded = (savedInstanceState != null);
		// set title to "Notes"
		TextView tvTitle = (TextView) findViewById(R.id.notes_header_txt);
		tvTitle.setText(R.string.txtNotes);

		ImageButton done = (ImageButton) findViewById(R.id.done_btn);
		done.setOnClickListener(m_onDoneListener);

		ImageButton cancel = (ImageButton) findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(m_onCancelListener);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The launching intent's extra is loaded only once, so text typed before the activity
		// was paused is kept.
		if (!m_notesLoaded) {
			handleIntent();
			m_notesLoaded = true;
		}
        // Runs on every resume, not just at creation, so a brand colour changed while paused still
        // shows.
        switchBackground();
	}

    public void switchBackground()
    {
        Resources res = getResources();
        BrandManager brandManager = BrandManager.getInstance();
        int bgndColor = brandManager.getBackgroundColor();
        Drawable background = res.getDrawable(R.drawable.homescreen_tile);
        RelativeLayout notesEntryPane = (RelativeLayout) this.findViewById(R.id.notes_entry);
        // DST_ATOP draws the tile over a solid layer of the brand colour, so the colour shows
        // wherever the tile's pixels are see-through.
        background.setColorFilter(bgndColor, PorterDuff.Mode.DST_ATOP);
        notesEntryPane.setBackground(background);
    }

	private void handleIntent()
	{
		Intent intent = getIntent();
		String strNotes = intent.getStringExtra(NOTES_INTENT_EXTRA);
		// A missing extra leaves the field as the layout or restored state had it.
		if(strNotes != null)
			m_edNotes.setText(strNotes);
	}

}
