package scratchal;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class) @org.robolectric.annotation.Config(application = android.app.Application.class)
public class ScratchAlNoTitleTest {
    public static class A extends AppCompatActivity {
        public Object bar;
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(new View(this));
            bar = getSupportActionBar();
        }
    }
    @Test public void t() {
        A a = Robolectric.buildActivity(A.class).setup().get();
        System.out.println("SCRATCHAL bar=" + a.bar);
    }
}
