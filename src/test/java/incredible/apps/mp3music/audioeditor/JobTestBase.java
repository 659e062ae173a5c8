package incredible.apps.mp3music.audioeditor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telly.groundy.GroundyTask;

import incredible.device.DeviceMedia;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: a folder of real media files made with ffmpeg (the phone's media),
 * the storage permission granted as a user would, and driving the app's screens one after another.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    /** Music/tone10.mp3 (10 s, tagged), Music/tone6.m4a (6 s), Movies/clip.mp4 (4 s with sound), Camera/silent.mp4 (no sound). */
    protected static final File MEDIA = new File("target/test-media").getAbsoluteFile();
    protected static final File TONE10 = new File(MEDIA, "Music/tone10.mp3");
    protected static final File TONE6 = new File(MEDIA, "Music/tone6.m4a");
    protected static final File CLIP = new File(MEDIA, "Movies/clip.mp4");
    protected static final File SILENT = new File(MEDIA, "Camera/silent.mp4");

    protected Application app;

    @Before
    public void setUpDevice() {
        makeMedia();
        app = RuntimeEnvironment.getApplication();
        DeviceMedia.install(MEDIA);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Each test makes a new Application with its own storage folder; a phone makes one per process,
     * so Picasso's singleton and FileProvider's cached roots go with it.
     */
    @After
    public void forgetProcessState() throws Exception {
        // Tasks of this test finish before the next test's application starts.
        ((ExecutorService) ReflectionHelpers.getStaticField(GroundyTask.class, "sWorker"))
                .submit(() -> { }).get(2, TimeUnit.MINUTES);
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static synchronized void makeMedia() {
        if (SILENT.exists()) return;
        for (String dir : new String[] {"Music", "Movies", "Camera"}) new File(MEDIA, dir).mkdirs();
        ffmpeg("-f", "lavfi", "-i", "sine=f=440:d=10", "-metadata", "title=Tone Ten", "-metadata", "artist=Tester",
                "-metadata", "album=Tones", "-metadata", "genre=Rock", TONE10.getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=f=660:d=6", TONE6.getPath());
        ffmpeg("-f", "lavfi", "-i", "testsrc=d=4:s=160x120:r=25", "-f", "lavfi", "-i", "sine=f=300:d=4",
                "-pix_fmt", "yuv420p", "-shortest", CLIP.getPath());
        ffmpeg("-f", "lavfi", "-i", "testsrc=d=3:s=160x120:r=25", "-pix_fmt", "yuv420p", SILENT.getPath());
    }

    protected static String run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String out;
            try (InputStream in = p.getInputStream()) {
                out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (p.waitFor() != 0) fail("failed: " + Arrays.asList(command));
            return out;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static void ffmpeg(String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        run(command.toArray(new String[0]));
    }

    /** ffprobe's JSON (format and streams) of a file. */
    protected static JSONObject probe(File file) {
        try {
            return new JSONObject(run("ffprobe", "-v", "quiet", "-print_format", "json", "-show_format",
                    "-show_streams", file.getPath()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Duration in seconds as ffprobe reports it. */
    protected static double duration(File file) {
        return probe(file).optJSONObject("format").optDouble("duration");
    }

    protected static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    protected HomeActivity home() {
        return launch(HomeActivity.class, new Intent(app, HomeActivity.class));
    }

    /** The intent the activity started last, which must exist. */
    protected static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        return intent;
    }

    /** Opens the screen the activity started, as the system would (the media scanner runs first). */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from) {
        Intent intent = started(from);
        DeviceMedia.scanSaved();
        try {
            return (T) launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper (a few ms of its clock at a time) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // Real time (Robolectric's clock moves only as the looper is idled), read outside the sandbox's reach.
        long end = Clock.systemUTC().millis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (Clock.systemUTC().millis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Taps the row of a list (RecyclerView rvVertical) that shows the text, once the list has loaded it. */
    protected static void tapRow(Activity activity, int listId, String text) {
        RecyclerView list = activity.findViewById(listId);
        View[] row = new View[1];
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        }, 10000);
        row[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the name into the save dialog and presses OK. */
    protected static void saveAs(String name) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
