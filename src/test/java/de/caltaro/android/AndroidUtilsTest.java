/*
 * Checks AndroidUtils and AndroidInsetsListener under Robolectric: file paths become content Uris
 * of the app's FileProvider, the margin getters equal the window's system-bar and cutout insets,
 * the keyboard inset follows the IME frame, and the installed insets listener both calls the host
 * and passes insets on to the listener it replaced. Host.calls and the FileProvider root cache are
 * cleared before each test, so recorded calls and resolved directories start fresh.
 */
package de.caltaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.os.Environment;
import android.os.Looper;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.WindowInsets;

import de.caltaro.FileProviderCache;
import de.caltaro.Host;
import de.caltaro.SystemBars;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Insets.class)
public class AndroidUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clearHost() {
        Host.calls.clear();
        FileProviderCache.clear();
    }

    @Test
    public void fileUrisGoThroughTheAppsFileProvider() {
        // The first path segment names the provider root that holds the file: files dir, cache dir
        // or external files dir.
        String authority = "content://de.caltaro.smartprobesappgen2.fileprovider/";
        assertEquals(authority + "files/report.pdf",
                AndroidUtils.getFileUri(context, new File(context.getFilesDir(), "report.pdf").getPath()).toString());
        // The File overload resolves the same way as the path string above.
        assertEquals(authority + "cache/photo.jpg",
                AndroidUtils.getFileUri(context, new File(context.getCacheDir(), "photo.jpg")).toString());
        // Only the root is checked, since the path below it depends on where Robolectric puts the
        // external files dir.
        assertTrue(AndroidUtils.getFileUri(context, new File(context.getExternalFilesDir(null), "a.csv")).toString()
                .startsWith(authority + "external_files/"));

        assertEquals("/Android/data/de.caltaro.smartprobesappgen2", AndroidUtils.getExternalStorageAppDataDirectoryRelative(context));
        // The absolute directory is the external storage root followed by the relative one.
        assertEquals(Environment.getExternalStorageDirectory() + "/Android/data/de.caltaro.smartprobesappgen2",
                AndroidUtils.getExternalStorageAppDataDirectory(context));
    }

    @Test
    public void insetsAreTheSystemBarsAndTheKeyboard() throws Exception {
        // Without this the window has no status or navigation bar, and the margins checked below
        // would all be zero.
        SystemBars.show();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Insets bars = activity.getWindow().getDecorView().getRootWindowInsets()
                .getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        assertTrue(bars.top > 0 && bars.bottom > 0);
        assertEquals(bars.left, AndroidInsetsListener.getScreenLeftMargin(activity));
        assertEquals(bars.top, AndroidInsetsListener.getScreenTopMargin(activity));
        assertEquals(bars.right, AndroidInsetsListener.getScreenRightMargin(activity));
        assertEquals(bars.bottom, AndroidInsetsListener.getScreenBottomMargin(activity));
        // The keyboard comes up over the lower 200 pixels of the window.
        View decor = activity.getWindow().getDecorView();
        InsetsController controller = decor.getViewRootImpl().getInsetsController();
        // Works on a copy of the controller's state; onStateChanged then applies the copy with the
        // keyboard source added.
        InsetsState state = new InsetsState(controller.getState(), true);
        InsetsSource keyboard = state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime());
        // The IME frame spans from 200 pixels above the window's bottom to its bottom, which gives
        // a bottom inset of 200.
        keyboard.setFrame(0, decor.getHeight() - 200, decor.getWidth(), decor.getHeight());
        keyboard.setVisible(true);
        controller.onStateChanged(state);
        // Runs the queued inset dispatch before the keyboard inset is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, AndroidInsetsListener.getImeInsetBottom(activity));
        assertEquals(0, AndroidUtils.getImeInsetBottom(null));
    }

    @Test
    public void installedListenerNotifiesTheHostAndKeepsTheEarlierListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        List<WindowInsets> earlier = new ArrayList<>();
        content.setOnApplyWindowInsetsListener((v, insets) -> {
            earlier.add(insets);
            return insets;
        });
        AndroidInsetsListener.install(activity);

        WindowInsets insets = new WindowInsets.Builder().build();
        // Two dispatches reach both the earlier listener and the host twice, so the installed
        // listener chains to the one it replaced.
        content.dispatchApplyWindowInsets(insets);
        content.dispatchApplyWindowInsets(insets);
        assertEquals(2, earlier.size());
        assertEquals("[nativeOnInsetsChanged[], nativeOnInsetsChanged[]]", Host.calls.toString());

        // notifyInsetsChanged calls the host without any inset dispatch, adding a third entry.
        AndroidInsetsListener.notifyInsetsChanged();
        assertEquals(3, Host.calls.size());
    }
}
