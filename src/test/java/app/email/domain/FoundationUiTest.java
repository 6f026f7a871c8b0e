/*
 * Checks several unrelated shared helpers under Robolectric: Bundle formatting, zipping a folder
 * of log files, choosing a free numbered upload file, the logger's level and category filtering,
 * the circle crop's size, and the clamp on the video stream stepper. The tests share only the
 * themed context. The logger test switches the global LogManager on for its own run and off again
 * at its end, so the other tests see logging disabled.
 */
package app.email.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.util.Log;
import app.logging.LogFilesKt;
import app.logging.LogManager;
import app.logging.Logger;
import com.necam.mobilemeetings.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;
import net.evvotec.anymeeting.ui.common.widgets.views.VideoStreamsSettingView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Rules of the shared UI extensions, views and log files. */
@RunWith(RobolectricTestRunner.class)
public class FoundationUiTest {

    /**
     * Wrapping the application in AppTheme gives views inflated from this context the app's theme
     * attributes.
     */
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void bundleToStringListsEveryKey() {
        // An empty Bundle still prints the prefix and brackets; each entry is printed as key =
        // value.
        assertEquals("bundle:[]", AndroidExtensionsKt.bundleToString(new Bundle()));
        Bundle bundle = new Bundle();
        bundle.putInt("a", 1);
        assertEquals("bundle:[a = 1]", AndroidExtensionsKt.bundleToString(bundle));
    }

    @Test
    public void zipKeepsOnlyNonEmptyChildrenAndMissingFolderGivesNull() throws Exception {
        // mkdirs does nothing when the folder already exists, so repeated runs reuse it.
        File dir = new File(context.getFilesDir(), "zipped");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.txt"))) {
            out.write("log".getBytes());
        }
        // A zero-length file sits next to the one with content and must be left out of the
        // archive.
        new File(dir, "empty.txt").createNewFile();

        File zip = ShadowAndFilesKt.zipFiles(dir, "Logs.zip");
        // The archive is written into the folder's parent, beside the folder rather than inside
        // it.
        assertEquals(dir.getParentFile(), zip.getParentFile());
        try (ZipFile zipFile = new ZipFile(zip)) {
            List<String> names = new ArrayList<>();
            Collections.list(zipFile.entries()).forEach(e -> names.add(e.getName()));
            assertEquals(Collections.singletonList("a.txt"), names);
        }
        // A folder that does not exist gives null rather than an empty archive.
        assertNull(ShadowAndFilesKt.zipFiles(new File(dir, "missing"), "Logs.zip"));
    }

    @Test
    public void uploadFileTakesTheNextFreeNumberAndGivesUpAfterFifty() throws Exception {
        // The predicate reports which candidate files count as taken. The separators in a/b:c are
        // dropped to give abc, abc.json is reported taken, so the next number is tried and
        // abc_1.json is created on disk.
        File first = LogFilesKt.createUploadFile(context, "a/b:c", f -> f.getName().equals("abc.json"));
        assertEquals("abc_1.json", first.getName());
        assertTrue(first.exists());
        // When every candidate counts as taken, the search stops after fifty numbers and returns
        // null.
        assertNull(LogFilesKt.createUploadFile(context, "full", f -> true));
    }

    @Test
    public void loggerDropsVerboseAndTheAnalyticsCategory() {
        LogManager.INSTANCE.setEnabled(true);
        // Clearing the captured log first makes the count below cover only this test's calls.
        ShadowLog.clear();
        Logger logger = LogManager.getLogger("Source", "Net");
        // Verbose is dropped and debug is kept; the kept line is tagged with the category, Net,
        // not with the source.
        logger.v("hidden");
        logger.d("shown");
        // The ANALYTICS category is dropped even at error level.
        LogManager.getLogger("Source", "ANALYTICS").e("hidden too");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        assertEquals(1, logs.size());
        assertEquals("Net", logs.get(0).tag);
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("shown", logs.get(0).msg);
        LogManager.INSTANCE.setEnabled(false);
    }

    @Test
    public void circleCropGivesTheCentredSquare() {
        // For a 200 by 100 source, the square side is the shorter edge, 100, taken from the
        // centre.
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        CircleCropTransformation crop = new CircleCropTransformation();
        Bitmap result = crop.transform(source);
        assertEquals(100, result.getWidth());
        assertEquals(100, result.getHeight());
        assertEquals("circle", crop.key());
    }

    @Test
    public void videoStreamStepsStayWithinZeroAnd999() {
        VideoStreamsSettingView view = new VideoStreamsSettingView(context, null);
        List<Integer> reported = new ArrayList<>();
        // The listener is a Kotlin function, so the Java lambda must return Unit.INSTANCE.
        view.setChangeListener(value -> {
            reported.add(value);
            return kotlin.Unit.INSTANCE;
        });
        EditText factor = view.findViewById(R.id.multiplyVideoFactor);

        // A minus click from the starting value lands on 0, and the view reports 0.
        view.findViewById(R.id.minusImage).performClick();
        assertEquals("0", factor.getText().toString());
        // setText alone reports nothing, since the reported list ends up with only the three click
        // values.
        factor.setText("999");
        view.findViewById(R.id.plusImage).performClick();
        assertEquals("999", factor.getText().toString());
        view.findViewById(R.id.minusImage).performClick();
        assertEquals("998", factor.getText().toString());
        // Trace: minus gives 0; plus at 999 stays at 999 but still reports it; minus then gives
        // 998.
        assertEquals(List.of(0, 999, 998), reported);
    }
}
