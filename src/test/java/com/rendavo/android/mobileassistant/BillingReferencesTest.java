package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static com.rendavo.android.mobileassistant.MeetingSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.BillingReferenceManager;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Billing references (and a start with "call me"): the leader adds, edits and deletes billing references in Settings and
 * asks to be prompted for one, then picks them when starting; "call me" only connects when the bridge receives the
 * billing codes, and the bridge calls the leader into the meeting.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingReferencesTest {

	@Test
	public void manageAndChooseWhenConnecting() throws Exception {
		StandInServer server = startServer();
		try {
			userWithPhone();
			leader("5550300", "5678");
			Activity home = home();
			shadowOf(home).clickMenuItem(R.id.settings_mnu_item);
			Activity settings = next();
			click(settings, R.id.settings_button_and_arrow_billing_references);
			Activity references = next();
			ListView list = references.findViewById(R.id.bill_ref_list);
			assertEquals(references.getString(R.string.errorBillingCode), add(references, "", ""));
			add(references, "Marketing", "MKT-01");
			add(references, "Sales", "SLS-99");
			add(references, "Travel", "TRV-03");

			clickItem(list, "Sales");
			Activity edit = nextForResult(references);
			assertEquals("SLS-99", ((TextView) edit.findViewById(R.id.edit_code)).getText().toString());
			type(edit, R.id.edit_code, "SLS-02");
			click(edit, R.id.button_done);
			giveResult(references, edit);

			row(references, R.id.bill_ref_list, "Travel").findViewById(R.id.layout_parent).performLongClick();
			idle();
			choose("Delete billing reference");
			assertEquals("Marketing\nMKT-01\nSales\nSLS-02\n", items(list));
			click(references, R.id.checkbox_inner_right);

			// Prompted for a reference before the start, then for the account's two billing codes before the call.
			click(home, R.id.button_home_start_meeting);
			Activity prompt = next();
			assertEquals(BillingReferenceSelectionActivity.class, prompt.getClass());
			clickItem(prompt.findViewById(R.id.bill_ref_list), "Marketing");
			click(prompt, R.id.btn_done);
			Activity start = verification();
			click(start, R.id.button_meeting_action);
			Activity choice = next();
			assertEquals(BillingReferenceSelectionActivity.class, choice.getClass());
			ListView offered = choice.findViewById(R.id.bill_ref_list);
			click(choice, R.id.btn_done);
			assertEquals(choice.getString(R.string.BillingCode) + " 2", ((TextView) choice.findViewById(R.id.label_pac_code)).getText().toString());
			clickItem(offered, "Sales");
			click(choice, R.id.btn_done);
			assertEquals(ServerDialOutActivity.class, focused(next()).getClass());
			// The bridge calls this leader back only when billing codes come with the request.
			Intent control = meetingControl();
			BillingReferenceManager chosen = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager();
			assertEquals("MKT-01", chosen.getBillingReferenceById(control.getLongExtra(AddBillingReferenceActivity.BILL_REF_ID_EXTRA, -1)).getReferenceCode());
			assertEquals("SLS-02", chosen.getBillingReferenceById(control.getLongExtra(AddBillingReferenceActivity.BILL_REF_ID2_EXTRA, -1)).getReferenceCode());
			waitFor(() -> server.participants("5550300").contains("Ann Lee"));
		} finally {
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}

	/** Adds a reference through the list's context menu; returns the error shown (then cancels), or null. */
	private static String add(Activity references, String name, String code) throws Exception {
		references.findViewById(R.id.layot_grand_parent).performLongClick();
		idle();
		choose("Add billing reference");
		Activity add = nextForResult(references);
		type(add, R.id.edit_name, name);
		type(add, R.id.edit_code, code);
		click(add, R.id.button_done);
		String error = null;
		if (!add.isFinishing()) {
			error = shadowOf(dialog()).getMessage().toString();
			dialog().dismiss();
			click(add, R.id.button_cancel);
		}
		giveResult(references, add);
		return error;
	}
}
