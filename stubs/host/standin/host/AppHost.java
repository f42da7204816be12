/*
 * Stand-in for the Android device that hosts the app: boots it under Robolectric (the Application from the
 * manifest, the launcher activity by its MAIN/LAUNCHER intent, the stand-in providers registered), runs the
 * main looper until the first screen settles, prints that screen's activity and visible texts and saves a PNG
 * of its window. The app is pointed at the stand-in server through its own settings (mm.environment,
 * mm.docker.host).
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.providers.StandInProviders;

public class AppHost {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Boot.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Starts the app as the device would and returns the screen it settles on. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInProviders.register();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("mm.environment", "dockerbat")
				.putString("mm.docker.host", "http://127.0.0.1:8080/gcc/")
				.commit();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = null;
		// Each screen the app starts is brought up in turn until none follows.
		for (int i = 0; intent != null && i < 20; i++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			intent = shadowOf(app).getNextStartedActivity();
		}
		return screen;
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Boot {
		@Test
		public void start() throws Exception {
			Activity screen = launch();
			System.out.println("Screen: " + screen.getClass().getName());
			View root = screen.getWindow().getDecorView();
			printTexts(root);
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(shot);
			root.draw(canvas);
			// A dialog the screen shows sits in a window of its own, drawn over the screen.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				View box = dialog.getWindow().getDecorView();
				System.out.println("Dialog:");
				printTexts(box);
				canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
				box.draw(canvas);
			}
			try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved target/start-screen.png");
		}

		private static void printTexts(View view) {
			if (!view.isShown()) return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					printTexts(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
