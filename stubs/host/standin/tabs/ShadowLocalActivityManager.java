/*
 * Stands in for the device's android.app.LocalActivityManager under Robolectric, which has no ActivityThread to
 * launch embedded activities with: each activity a TabActivity/ActivityGroup embeds is brought up by Robolectric's
 * own activity controller, its window handed to the TabHost, and it follows the group's lifecycle (only the
 * current one resumed, as in the device's single mode).
 */
package standin.tabs;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	private final Map<String, ActivityController<? extends Activity>> m_activities = new LinkedHashMap<>();
	private String m_currentId;
	private boolean m_resumed;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		boolean switching = m_resumed && !id.equals(m_currentId);
		if (switching && m_activities.containsKey(m_currentId)) {
			m_activities.get(m_currentId).pause();
		}
		// An id that was already started is reused whatever the new intent is, whereas the
		// device's manager may relaunch that activity or deliver the intent to it.
		ActivityController<? extends Activity> activity = m_activities.get(id);
		if (activity == null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, intent).create().start().postCreate(null);
			m_activities.put(id, activity);
		}
		if (switching) {
			activity.resume();
		}
		m_currentId = id;
		return activity.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return getActivity(m_currentId);
	}

	@Implementation
	protected String getCurrentId() {
		return m_currentId;
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> activity = m_activities.get(id);
		return activity == null ? null : activity.get();
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
	}

	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}

	@Implementation
	protected void dispatchResume() {
		m_resumed = true;
		if (m_activities.containsKey(m_currentId)) {
			m_activities.get(m_currentId).resume();
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (m_resumed && m_activities.containsKey(m_currentId)) {
			m_activities.get(m_currentId).pause();
		}
		m_resumed = false;
	}

	@Implementation
	protected void dispatchStop() {
		for (ActivityController<? extends Activity> activity : m_activities.values()) {
			activity.stop();
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> activity : m_activities.values()) {
			activity.destroy();
		}
		m_activities.clear();
		m_currentId = null;
	}
}
