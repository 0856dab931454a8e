/*
 * Shared launch helpers and a smoke test of the first screen. launch finds the launcher activity
 * through the package manager, as the home screen does, and drives it to resumed. fragment and
 * settings are used by the other test classes to reach fragments and the app's preferences. The
 * test saves timer mode, checks the lamps, toggle, visible fragment and collapsed settings panel,
 * then draws the window into a PNG file.
 */
package monitor.kmv.crafttimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as the launcher does and saves a picture of its first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    /** Resolves the launcher activity from the manifest and starts it to resumed. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next line would then throw a NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so views are laid out and
        // fragments are attached.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The fragment of the given class that the activity holds. */
    static <T extends Fragment> T fragment(Activity activity, Class<T> cls) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        // Returns null when no fragment matches. Callers that go on to call getView() will then
        // fail with a NullPointerException.
        return null;
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void startsInTheSavedModeWithLampsToggleAndSettingsPanel() throws Exception {
        // The mode is written before launch, so that the activity reads it in onCreate.
        settings().edit().putBoolean(MainActivity.MODE, MainActivity.TIMER).apply();
        Activity activity = launch().get();

        assertTrue(activity instanceof MainActivity);
        assertEquals("TIMER", ((TextView) activity.findViewById(R.id.timer_led)).getText().toString());
        assertNotNull(activity.findViewById(R.id.alarm_led));
        // A checked toggle stands for timer mode.
        assertTrue(((ToggleButton) activity.findViewById(R.id.check_type)).isChecked());
        assertTrue(fragment(activity, FragmentTimer.class).isVisible());
        assertFalse(fragment(activity, FragmentAlarm.class).isVisible());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_setting) instanceof SlideSetting);
        SlidingUpPanelLayout panel = activity.findViewById(R.id.slider);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());

        // NATIVE graphics mode makes the draw produce real pixels. The decor view has a size only
        // because setup made it visible.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved to " + png.getAbsolutePath());
    }
}
