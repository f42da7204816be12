package com.rendavo.android.mobileassistant;

import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListView;

import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
public class ExploreTest {
	static void dump(android.view.View v, String ind) {
		String id = "";
		try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) {}
		if (!v.isShown()) return;
		System.out.println(ind + v.getClass().getSimpleName() + " " + id + " y=" + v.getTop() + " h=" + v.getHeight() + " w=" + v.getWidth());
		if (v instanceof android.view.ViewGroup && ind.length() < 30)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
	}

	@Test
	public void explore() throws Exception {
		StandInServer server = JobSupport.startServer();
		try {
			TabsMeetingControlActivity screen = MeetingSupport.moderatorMeeting();
			System.out.println("TEXTS:\n" + JobSupport.texts(screen));
			GridView grid = (GridView) screen.findViewById(R.id.grid_participants);
			System.out.println("GRID:\n" + MeetingSupport.items(grid));
			ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
			System.out.println("DRAWER:\n" + MeetingSupport.items(drawer));
			dump(screen.getWindow().getDecorView(), "");
			System.out.println("PARTICIPANTS " + server.participants("5550100"));
			System.out.println("GRIDKIDS " + grid.getChildCount() + " h=" + grid.getHeight());
			grid.getChildAt(0).findViewById(R.id.layout_parent).performClick();
			JobSupport.idle();
			System.out.println("DIALOG " + ShadowDialog.getLatestDialog() + " " + ShadowAlertDialog.getLatestAlertDialog());
			MeetingSupport.choose("Call a participant");
			android.app.Activity add = JobSupport.next();
			System.out.println("ADD " + add + "\n" + JobSupport.texts(add));
			JobSupport.type(add, R.id.edit_emails, "Bea Park <12125550123>, ");
			JobSupport.click(add, R.id.buttonRight);
			System.out.println("ADD finishing " + add.isFinishing() + " dialog " + JobSupport.dialog());
			JobSupport.waitFor(() -> server.participants("5550100").size() > 1);
			Thread.sleep(2000); JobSupport.idle();
			System.out.println("PARTICIPANTS " + server.participants("5550100"));
			System.out.println("GRID:\n" + MeetingSupport.items(grid));
			MeetingSupport.clickItem(drawer, "Lock");
			MeetingSupport.clickItem(drawer, "Mute all");
			Thread.sleep(2000); JobSupport.idle();
			System.out.println("DRAWER:\n" + MeetingSupport.items(drawer));
			System.out.println("TEXTS:\n" + JobSupport.texts(screen));
			JobSupport.click(screen, R.id.button_record2);
			JobSupport.click(screen, R.id.raise_hand_button2);
			Thread.sleep(2000); JobSupport.idle();
			System.out.println("TEXTS:\n" + JobSupport.texts(screen));
			System.out.println("DRAWER:\n" + MeetingSupport.items(drawer));
			System.out.println("GRID:\n" + MeetingSupport.items(grid));
		} finally {
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
