package com.rendavo.android.mobileassistant.calendar;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.rendavo.android.mobileassistant.AddMeetingActivity;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PickersProbeTest {
	static void p(Object o) {
		System.out.println("P:" + String.valueOf(o).replace("\r", "").replace('\n', '|'));
	}

	@Test
	public void probe() throws Exception {
		StandInServer server = startServer();
		try {
			setUpUser();
			shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS);
			AccountManager.getInstance().setActiveAccount(
					AccountManager.getInstance().addAccount(new RendavoAccount(new Name("Alex", "Morgan"), "1234", "5550100")));
			Activity add = open(AddMeetingActivity.class, new Intent(app(), AddMeetingActivity.class)
					.putExtra("com.rendavo.android.mobileassistant.fromschedulemeeting", true)
					.putExtra("com.rendavo.android.mobileassistant.conference_code", "5550100"));
			for (int i = 0; i < 2; i++) {
				Activity download = nextForResult(add);
				waitFor(download::isFinishing);
				giveResult(add, download);
			}
			p("ADD " + texts(add));
			click(add, R.id.layout_start_end_date);
			Activity dt = nextForResult(add);
			p("DT " + texts(dt));
			click(dt, R.id.text_time);
			Dialog d = ShadowDialog.getLatestDialog();
			p("TIMEDLG " + d);
			((TimePickerDialog) d).updateTime(15, 30);
			((TimePickerDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			click(dt, R.id.text_date);
			d = ShadowDialog.getLatestDialog();
			p("DATEDLG " + d);
			((DatePickerDialog) d).updateDate(2027, 0, 20);
			((DatePickerDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			click(dt, R.id.two_texts_duration);
			d = ShadowDialog.getLatestDialog();
			p("DURDLG " + d);
			((TimePickerDialog) d).updateTime(1, 30);
			((TimePickerDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			click(dt, R.id.button_and_arrow_timezone);
			Activity tz = nextForResult(dt);
			p("TZ " + texts(tz));
			ListView tzl = tz.findViewById(R.id.search_list);
			shadowOf(tzl).populateItems();
			p("TZC " + tzl.getCount() + " " + tzl.getChildCount());
			tzl.getChildAt(2).findViewById(R.id.layout_parent).performClick();
			idle();
			p("TZDONE " + tz.isFinishing() + " " + shadowOf(tz).getResultIntent());
			giveResult(dt, tz);
			p("DT2 " + texts(dt));
			click(dt, R.id.action_bar_button_right);
			giveResult(add, dt);
			p("ADD2 " + texts(add));

			click(add, R.id.button_and_arrow_repeat);
			Activity rep = nextForResult(add);
			p("REP " + texts(rep));
			click(rep, R.id.repeat_every_week);
			click(rep, R.id.btn_done);
			giveResult(add, rep);
			click(add, R.id.button_and_arrow_notes);
			Activity notes = nextForResult(add);
			type(notes, R.id.edit_notes, "Bring the figures");
			click(notes, R.id.done_btn);
			giveResult(add, notes);
			click(add, R.id.button_and_arrow_calendar);
			Activity cal = nextForResult(add);
			p("CALSEL " + texts(cal));
			ListView cl = cal.findViewById(R.id.calendar_list);
			shadowOf(cl).populateItems();
			cl.getChildAt(0).findViewById(R.id.layout_parent).performClick();
			click(cal, R.id.done_button);
			giveResult(add, cal);
			p("ADD3 " + texts(add));
		} finally {
			server.stop();
		}
	}
}
