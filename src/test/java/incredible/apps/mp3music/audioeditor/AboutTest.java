/*
 * Robolectric tests that open InfoActivity from Home and check what each About entry starts: a
 * share chooser, the bundled licence page, the policy in a browser, a translation email, and help.
 * The rest covers AppRater's rating dialog, its timed steps and the counters it writes to the
 * "AppRater" preferences. Buttons are found by their visible label. The network is set through the
 * shadow ConnectivityManager, because help and low ratings branch on it: when connected they open
 * the feedback page with request code 201, and offline they write an email with request code 200.
 * The main looper is advanced by hand so that delayed dialog steps run.
 */
package incredible.apps.mp3music.audioeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home → About (InfoActivity): share, licence, policy, translate, help, and AppRater's rating dialog. */
public class AboutTest extends JobTestBase {
    /**
     * The app name expected in mail and share subjects.
     */
    private static final String APP = "MP3 Audio Editor";

    private InfoActivity about() {
        HomeActivity home = home();
        // The view argument is not needed by onAbout, so null is passed.
        home.onAbout(null);
        return follow(home);
    }

    /** Clicks the screen's button that shows this text. */
    private static void tap(Activity activity, int text) {
        // When no view shows the label, find returns null and the test fails with a
        // NullPointerException.
        find(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals the
     * label; contentEquals compares characters, so styled text still matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; otherwise a connected Wi-Fi network is reported.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The intent inside a chooser, after checking the chooser's title. */
    private static Intent chosen(Intent chooser, String title) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // Returns the target intent wrapped inside the chooser.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward, running every task posted to fall due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String loaded(Activity license) {
        // Reads the URL that the shadow WebView last recorded as loaded in the screen's web view.
        return shadowOf((WebView) license.findViewById(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void shareOffersTheAppInAChooser() {
        InfoActivity about = about();
        about.findViewById(R.id.action_share).performClick();
        Intent send = chosen(started(about), "Share via");
        assertEquals("text/plain", send.getType());
        assertEquals(APP, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Try this audio editor: \"https://play.google.com/store/apps/details?id="
                + app.getPackageName() + "\"", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void licenceShowsTheBundledPage() throws Exception {
        InfoActivity about = about();
        tap(about, R.string.ui_licences);
        LicenseActivity license = follow(about);
        // The asset path must match the file's name in assets exactly, including its spelling.
        assertEquals("file:///android_asset/open_source_liecense.html", loaded(license));
        assertEquals("Open-source licences", ((TextView) license.findViewById(R.id.title_list)).getText().toString());
        // Opening the asset proves it is packaged, and its heading proves it is the licence page.
        try (InputStream in = license.getAssets().open("open_source_liecense.html")) {
            assertTrue(new String(in.readAllBytes()).contains("<h1>Open source licenses</h1>"));
        }
    }

    @Test
    public void policyOpensThePageInABrowser() {
        InfoActivity about = about();
        tap(about, R.string.ui_about_policy);
        Intent view = started(about);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.publisher.example/video-to-mp3-converter-privacy-policy/", view.getDataString());
    }

    @Test
    public void translateWritesAnEmail() {
        InfoActivity about = about();
        tap(about, R.string.ui_about_translate);
        Intent mail = chosen(started(about), "Share via");
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(APP + "- Translate", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void helpOnlineShowsTheFeedbackPage() {
        network(true);
        InfoActivity about = about();
        tap(about, R.string.ui_about_help);
        // The online branch starts the page for result with code 201, which tells it apart from
        // the offline email.
        assertEquals(201, shadowOf(about).peekNextStartedActivityForResult().requestCode);
        LicenseActivity page = follow(about);
        assertEquals("http://www.publisher.example/feedback/", loaded(page));
        assertEquals("Send Feedback", ((TextView) page.findViewById(R.id.title_list)).getText().toString());
        // The feedback page needs JavaScript, so the screen must enable it.
        assertTrue(((WebView) page.findViewById(R.id.web)).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void helpOfflineWritesAnEmail() {
        network(false);
        InfoActivity about = about();
        tap(about, R.string.ui_about_help);
        // Offline, help starts the mail chooser for result with code 200 instead.
        assertEquals(200, shadowOf(about).peekNextStartedActivityForResult().requestCode);
        Intent mail = chosen(started(about), "Send feedback via");
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(APP + "- Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // The rating dialog (Rate button): stars, rate now, later.

    private SharedPreferences counters() {
        // Mode 0 is MODE_PRIVATE; the file name must match the one AppRater writes.
        return app.getSharedPreferences("AppRater", 0);
    }

    /** Opens the dialog and waits for its intro sweep of the stars to end. */
    private Dialog rateDialog(InfoActivity about) {
        tap(about, R.string.ui_about_rate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.tv_rate_title).isShown());
        // Opening the dialog counts one presentation before any choice is made.
        assertEquals(1, counters().getInt("rate_presented", 0));
        // 2.5 s outlasts the intro sweep, after which the bar is back at zero stars.
        idle(2500);
        RatingBar bar = dialog.findViewById(R.id.rating_bar);
        assertEquals(0f, bar.getRating(), 0f);
        assertFalse("rate now waits for the user's stars", dialog.findViewById(R.id.btn_rate_now).isEnabled());
        return dialog;
    }

    /** Touches the rating bar on the given star, as a finger would. */
    private static void touchStar(Dialog dialog, int star) {
        RatingBar bar = dialog.findViewById(R.id.rating_bar);
        // Aims 0.3 of a star short of the chosen star's right edge. For example, a 500 px content
        // width with no padding puts two stars at 170 px, inside the second 100 px slot.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (star - 0.3f) / 5;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share a time and the bar's vertical middle, so the bar sees a tap rather
            // than a drag.
            MotionEvent e = MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(e);
            // recycle returns the event to Android's pool once the bar has used it.
            e.recycle();
        }
        assertEquals(star, bar.getRating(), 0f);
    }

    /** Picks the stars and presses the rate button, whose label is given; then the 2 s thank-you. */
    private static void rate(Dialog dialog, int stars, String label, String thanks) {
        touchStar(dialog, stars);
        Button now = dialog.findViewById(R.id.btn_rate_now);
        assertTrue(now.isEnabled());
        assertEquals(label, now.getText().toString());
        // The value label shows the rating with one decimal, for example "3.0".
        assertEquals(stars + ".0", ((TextView) dialog.findViewById(R.id.rating_bar_value)).getText().toString());
        now.performClick();
        assertTrue(dialog.findViewById(R.id.tv_thanks_title).isShown());
        assertFalse(dialog.findViewById(R.id.tv_rate_title).isShown());
        assertEquals(thanks, ((TextView) dialog.findViewById(R.id.tv_thanks_title)).getText().toString());
        // The thank-you text shows for 2 s, then the dialog dismisses itself.
        idle(2000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void highRatingOpensTheStorePage() {
        InfoActivity about = about();
        // Five stars read as a high rating, so the button says "Rate now" and opens the store.
        rate(rateDialog(about), 5, "Rate now", "Thank you for your rating!");
        Intent store = started(about);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertEquals(1, counters().getInt("rate_yes", 0));
        assertEquals(5, counters().getInt("last_rate_value", 0));
    }

    @Test
    public void lowRatingOnlineOpensTheFeedbackPage() {
        network(true);
        InfoActivity about = about();
        // Two stars count as low, so the button asks for feedback and, online, opens the feedback
        // page.
        rate(rateDialog(about), 2, "Send feedback", "Thank you! Tell us what we can do better.");
        assertEquals(201, shadowOf(about).peekNextStartedActivityForResult().requestCode);
        assertEquals("http://www.audioeditor.example/feedback/", loaded(follow(about)));
        assertEquals(1, counters().getInt("rate_yes", 0));
        assertEquals(2, counters().getInt("last_rate_value", 0));
    }

    @Test
    public void lowRatingOfflineWritesAnEmail() {
        network(false);
        InfoActivity about = about();
        // Three stars is also low; offline, the feedback goes by email with a subject of its own.
        rate(rateDialog(about), 3, "Send feedback", "Thank you! Tell us what we can do better.");
        assertEquals(200, shadowOf(about).peekNextStartedActivityForResult().requestCode);
        Intent mail = chosen(started(about), "Send feedback via");
        assertArrayEquals(new String[] {"support@audioeditor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Improvement suggestions for " + APP, mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void starsPickedDuringTheIntroSweepStay() {
        InfoActivity about = about();
        tap(about, R.string.ui_about_rate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // the dialog's first frame, before the sweep (which the looper plays at once) has run
        View frame = dialog.getWindow().getDecorView();
        frame.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        frame.layout(0, 0, 480, frame.getMeasuredHeight());
        touchStar(dialog, 5);
        // After the sweep has finished, the star picked during it is still set rather than reset
        // to zero.
        idle(2500);
        assertEquals(5f, ((RatingBar) dialog.findViewById(R.id.rating_bar)).getRating(), 0f);
        dialog.findViewById(R.id.btn_rate_now).performClick();
        idle(2000);
        assertEquals("market://details?id=" + app.getPackageName(), started(about).getDataString());
    }

    @Test
    public void laterClosesTheDialogAndCountsANo() {
        InfoActivity about = about();
        Dialog dialog = rateDialog(about);
        // "Later" closes the dialog at once, counts a refusal and starts nothing.
        dialog.findViewById(R.id.btn_rate_later).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, counters().getInt("rate_no", 0));
        assertEquals(0, counters().getInt("rate_yes", 0));
        assertNull(shadowOf(about).getNextStartedActivity());
    }
}
