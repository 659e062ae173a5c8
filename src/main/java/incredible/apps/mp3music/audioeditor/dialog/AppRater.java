/*
 * Decides when to show a star-rating prompt or an upgrade prompt, and builds both dialogs. A
 * launch counter kept in preferences and copied into the static appCount drives the timing, so
 * appLaunch has to run before the canShow checks; with appCount still at -1 the count tests fail
 * and only the first-showing coin flip can pass. Each check weighs the time since the last showing
 * and the share of past yes and no answers, and it stores the current time whenever it answers
 * yes. The dialogs count showings and answers in the same preferences, and their buttons open the
 * store page, the upgrade's store page or a feedback screen.
 */
package incredible.apps.mp3music.audioeditor.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import incredible.apps.mp3music.audioeditor.LicenseActivity;
import incredible.apps.mp3music.audioeditor.MusicEditorApp;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.util.ThemeUtils;
import incredible.apps.mp3music.audioeditor.util.Utils;

import java.util.Random;

/**
 * Wraps one activity and remembers the last dialog it opened, so that a second prompt is skipped
 * while one is still on screen.
 */
public class AppRater {

    private Activity mActivity;
    /**
     * Shared by the rating and upgrade dialogs, so at most one of the two is visible at a time
     * from one instance.
     */
    private Dialog mRatingDialog;
    /**
     * Static, so every instance in the process reads the same count; it stays -1 until appLaunch
     * runs.
     */
    private static int appCount = -1;

    public AppRater(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public static boolean canShowAdOnProgress(Context context) {
        if (MusicEditorApp.isPro) return false;
        boolean show;
        Log.e("canShowAdOnProgress:", "app_launch_count:" + appCount);
        // True from the sixth launch on (count 6 and above), and never for pro users.
        show = appCount > 5;
        return show;
    }

    public static void appLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppRater", 0);
        // A missing key reads as 0, so the first launch stores 1.
        int count = prefs.getInt("app_launch_count", 0) + 1;
        // Set directly because apply() writes the preferences in the background; checks later in
        // the same session use this copy.
        appCount = count;
        prefs.edit().putInt("app_launch_count", count).apply();
    }

    /**
     * Rating schedule. The first showing depends only on the launch count, the next nine depend on
     * the day count and the launch parity, and later ones also depend on the last star value and
     * the past yes/no ratios.
     */
    private boolean canShowRate() {
        SharedPreferences prefs = mActivity.getSharedPreferences("AppRater", 0);
        long currTime = System.currentTimeMillis();

        int presentedCount = prefs.getInt("rate_presented", 0);
        // The default is the current time, so with no stored timestamp delta works out to 0.
        long lastRateTime = prefs.getLong("last_rate_time", currTime);
        if (presentedCount == 0) {
            // From the second launch on it always passes, and before that it passes on a 50% coin
            // flip.
            if (appCount >= 2 || new Random().nextBoolean()) {
                // The timestamp is written whenever this returns true, so calling the check is not
                // free of side effects: a later call measures from this moment.
                prefs.edit().putLong("last_rate_time", currTime).apply();
                return true;
            }
            return false;
        }
        long delta = currTime - lastRateTime;
        // Whole days, truncated: 30 hours gives 1.
        int days = (int) (delta / AlarmManager.INTERVAL_DAY);

        int minGap = 4;

        if (presentedCount < 10) {
            if (days < 1) {
                // Same day: more than 5 hours must have passed and appCount % 4 must equal 2, as
                // with launches 6, 10 or 14. Java's remainder keeps the sign, so -1 % 4 is -1 and
                // never matches.
                if (delta > AlarmManager.INTERVAL_HOUR * 5 && (appCount % minGap == minGap / 2)) {
                    prefs.edit().putLong("last_rate_time", currTime).apply();
                    return true;
                }
            } else if (days < 4 && (appCount % (minGap / 2) == minGap / 4)) {
                prefs.edit().putLong("last_rate_time", currTime).apply();
                return true;
            }
        } else {
            int yesPresent = prefs.getInt("rate_yes", 0);
            int noPresent = prefs.getInt("rate_no", 0);
            int lastRateValue = prefs.getInt("last_rate_value", 0);

            // Shares of all showings answered yes or no. For example, 8 yes and 2 no out of 12
            // give 0.67 and 0.17.
            float yesPer = yesPresent * 1f / presentedCount;
            float noPer = noPresent * 1f / presentedCount;
            boolean ratedMoreLessFours = noPer > 0.5f;
            boolean ratedMoreFours = yesPer > 0.5f;

            // Lower last ratings wait longer before asking again
            long interval = AlarmManager.INTERVAL_HOUR * 5;
            // An unset value reads as 0, which falls into the 12-hour case. A 3 gives 10 hours,
            // and 4 or 5 keep 5 hours.
            if (lastRateValue <= 2) {
                interval = AlarmManager.INTERVAL_HALF_DAY;
            } else if (lastRateValue < 4) {
                interval = AlarmManager.INTERVAL_HOUR * 10;
            }

            int gap = minGap;
            // True when fewer than half of the showings got an answer, which keeps the gap at 4.
            // In the example, 0.67 + 0.17 is at least 0.5, yes leads, and the gap becomes 5.
            boolean hasVote = yesPer + noPer < 0.5f;
            if (!hasVote) {
                if (ratedMoreFours) gap = minGap + 1;
                else if (ratedMoreLessFours) gap = minGap + 2;
            }

            // Shows only on launch counts that are multiples of the gap. With gap 5 that means
            // launch 15, 20 and so on, once the interval has also passed.
            if (delta > interval && (appCount % gap == 0)) {
                prefs.edit().putLong("last_rate_time", currTime).apply();
                return true;
            }
        }
        return false;
    }

    /**
     * Upgrade schedule with its own preference file and keys. It has the same three stages as the
     * rating check, with other thresholds and a fixed 12-hour interval in the late stage.
     */
    private boolean canShowPro() {
        if (!MusicEditorApp.hasProVersion) return false;
        if (MusicEditorApp.isPro) return false;
        SharedPreferences prefs = mActivity.getSharedPreferences("ProDialog", 0);
        long currTime = System.currentTimeMillis();

        int presentedCount = prefs.getInt("pro_presented", 0);
        long lastRateTime = prefs.getLong("last_pro_time", currTime);
        if (presentedCount == 0) {
            // Passes from the third launch on, or on a 50% coin flip before that.
            if (appCount >= 3 || new Random().nextBoolean()) {
                prefs.edit().putLong("last_pro_time", currTime).apply();
                return true;
            }
            return false;
        }
        long delta = currTime - lastRateTime;

        int days = (int) (delta / AlarmManager.INTERVAL_DAY);

        int minGap = 5;
        if (presentedCount < 10) {
            if (days < 1) {
                // Same day: more than 5 hours and appCount % 5 == 2, as with launches 7, 12 or 17.
                if (delta > AlarmManager.INTERVAL_HOUR * 5 && (appCount % minGap == minGap / 2)) {
                    prefs.edit().putLong("last_pro_time", currTime).apply();
                    return true;
                }
            } else if (days < 4 && (appCount % 3 == 1)) {
                prefs.edit().putLong("last_pro_time", currTime).apply();
                return true;
            }
        } else {
            int yesPresent = prefs.getInt("pro_yes", 0);
            int noPresent = prefs.getInt("pro_no", 0);

            float yesPer = yesPresent * 1f / presentedCount;
            float noPer = noPresent * 1f / presentedCount;
            boolean ratedMoreLessFours = noPer > 0.5f;
            boolean ratedMoreFours = yesPer > 0.5f;

            long interval = AlarmManager.INTERVAL_HOUR * 12;

            // The base gap is 4. It becomes 5 when more than half the showings were answered
            // "now", and 6 when more than half were answered "later", provided at least half got
            // some answer.
            int gap = minGap - 1;
            boolean hasVote = yesPer + noPer < 0.5f;
            if (!hasVote) {
                if (ratedMoreFours) gap = minGap;
                else if (ratedMoreLessFours) gap = minGap + 1;
            }

            if (delta > interval && (appCount % gap == 0)) {
                prefs.edit().putLong("last_pro_time", currTime).apply();
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the rating dialog with no schedule check. If building it throws, the store page opens
     * directly instead.
     */
    public void showAlert() {
        try {
            showRatingView();
        } catch (Exception ex) {
            rates();
        }
    }

    /**
     * Shows the upgrade dialog with no schedule check. Any exception is swallowed, so the caller
     * gets no signal.
     */
    public void showPro(int prepositionBanner) {
        try {
            showPremiumView(prepositionBanner);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true whenever the check and display finish without an exception, whether or not a
     * dialog appeared. It returns false when there is no upgrade, the user already has it, or
     * something throws.
     */
    public boolean maybeShowPro() {
        if (!MusicEditorApp.hasProVersion) return false;
        if (MusicEditorApp.isPro) return false;
        try {
            if (canShowPro()) {
                showPremiumView(0);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The upgrade check runs only when the rating check says no, so its timestamp is updated only
     * on those calls.
     */
    public void maybeShowRate() {
        if (canShowRate()) {
            try {
                showRatingView();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } else if (canShowPro()) {
            try {
                showPremiumView(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showPremiumView(int prepositionBanner) throws Exception {
        if (!MusicEditorApp.hasProVersion) return;
        if (MusicEditorApp.isPro) return;
        // The field is shared with the rating dialog, so an open rating prompt also blocks this
        // one.
        if (mRatingDialog != null && mRatingDialog.isShowing()) {
            return;
        }
        final Dialog dialog = new Dialog(mActivity);
        final SharedPreferences prefs = mActivity.getSharedPreferences("ProDialog", 0);
        final SharedPreferences.Editor editor = prefs.edit();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.setContentView(R.layout.layout_buypro_dialog);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.findViewById(R.id.tv_thanks_title).setVisibility(View.GONE);
        int accentColor = ThemeUtils.fetchAccentColor(mActivity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ((ImageView) dialog.findViewById(R.id.icon_alert_pro)).setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        }
        // Alpha 32 out of 255 gives roughly a 12.5% tint of the accent color, used for both the
        // list and the highlighted row.
        int alpha = 32;
        final int redColor = Color.red(accentColor);
        final int greenColor = Color.green(accentColor);
        final int blueColor = Color.blue(accentColor);
        final int bgColor = Color.argb(alpha, redColor, greenColor, blueColor);

        LinearLayout itemsLayout = (LinearLayout) dialog.findViewById(R.id.items);
        int itemCount = itemsLayout.getChildCount();
        itemsLayout.setBackgroundColor(bgColor);
        // The index wraps by the child count: with 4 rows, 5 selects row 1, and 0 (from
        // maybeShowPro) selects the first. A non-negative value is expected.
        View bannerLayout = itemsLayout.getChildAt(prepositionBanner % itemCount);
        bannerLayout.setBackgroundColor(bgColor);

        View btnProNow = dialog.findViewById(R.id.btn_pro_now);
        ImageButton btnProLater = (ImageButton) dialog.findViewById(R.id.btn_pro_later);
        btnProLater.setColorFilter(MusicEditorApp.isLight ? 0xFF1B282D : 0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
        btnProLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button counts as "no". Closing the dialog with back or a touch outside
                // counts neither answer, which lowers both ratios that canShowPro uses.
                editor.putInt("pro_no", prefs.getInt("pro_no", 0) + 1).apply();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        btnProNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putInt("pro_yes", prefs.getInt("pro_yes", 0) + 1).apply();

                dialog.findViewById(R.id.tv_thanks_title).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.tv_pro_title).setVisibility(View.GONE);
                // Made non-cancelable so the 2-second thank-you stays up until the store opens.
                dialog.setCancelable(false);
                dialog.findViewById(R.id.rel_bottom).animate().alpha(0.5f).setDuration(1000).start();

                // The Handler binds to the calling thread's looper. After 2 seconds it closes the
                // dialog, if it is still open, and opens the upgrade's store page.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        pro();
                    }
                }, 2000);
            }
        });

        // The showing is counted before show() runs, so it counts even if displaying then fails.
        editor.putInt("pro_presented", prefs.getInt("pro_presented", 0) + 1).apply();

        mRatingDialog = dialog;
        dialog.show();
    }

    private void showRatingView() throws Exception {
        if (mRatingDialog != null && mRatingDialog.isShowing()) {
            return;
        }

        final Dialog dialog = new Dialog(mActivity);
        final SharedPreferences prefs = mActivity.getSharedPreferences("AppRater", 0);
        final SharedPreferences.Editor editor = prefs.edit();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.setContentView(R.layout.layout_rate_dialog);
        dialog.setCancelable(true);
        // The layout is set after the content view so the dialog spans the full width.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int accentColor = ThemeUtils.fetchAccentColor(mActivity);
            ((ImageView) dialog.findViewById(R.id.icon_alert_rate)).setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        }

        final Button btnRateNow = (Button) dialog.findViewById(R.id.btn_rate_now);
        btnRateNow.setEnabled(false);
        final TextView tvRateValue = (TextView) dialog.findViewById(R.id.rating_bar_value);
        final RatingBar mRatingBar = (RatingBar) dialog.findViewById(R.id.rating_bar);

        // The rating bar's drawable is expected to be a LayerDrawable. Layer 0 (empty stars) is
        // tinted white, layer 1 half-transparent gold, and layer 2 (filled stars) solid gold; each
        // tint is applied only if that layer exists.
        LayerDrawable stars = (LayerDrawable) mRatingBar.getProgressDrawable();
        int starSize = stars.getNumberOfLayers();
        if (starSize > 0)
            stars.getDrawable(0).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        if (starSize > 1)
            stars.getDrawable(1).setColorFilter(0x80F6B60C, PorterDuff.Mode.SRC_ATOP);
        if (starSize > 2)
            stars.getDrawable(2).setColorFilter(0xFFF6B60C, PorterDuff.Mode.SRC_ATOP);

        mRatingBar.setNumStars(5);
        // A step size of 1 limits ratings to whole stars, so a rating stored as an int loses
        // nothing.
        mRatingBar.setStepSize(1f);
        final ObjectAnimator animator = ObjectAnimator.ofFloat(mRatingBar, "rating", 1, 5);

        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean byUser) {
                if (byUser) {
                    btnRateNow.setEnabled(rating > 0);
                    // The user's stars end the intro animation, which then leaves them as they are.
                    animator.cancel();
                    // Ratings below 4 relabel the button toward feedback, and 4 or 5 toward the
                    // store rating.
                    btnRateNow.setText(rating < 4 ? R.string.btn_rate_feedback : R.string.btn_rate);
                    // String concatenation of a float shows, for example, "4.0".
                    tvRateValue.setText("" + rating);
                }
            }
        });

        dialog.findViewById(R.id.btn_rate_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts a "no" for canShowRate's ratios. Closing the dialog with back or a touch
                // outside records neither answer.
                editor.putInt("rate_no", prefs.getInt("rate_no", 0) + 1).apply();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        btnRateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.putInt("rate_yes", prefs.getInt("rate_yes", 0) + 1).apply();
                // Read here because the bar is disabled just below and the Runnable needs the
                // value after the delay.
                final float value = mRatingBar.getRating();
                dialog.findViewById(R.id.tv_thanks_title).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.tv_rate_title).setVisibility(View.GONE);
                dialog.findViewById(R.id.rel_bottom).animate().alpha(0.5f).setDuration(1000).start();

                if (value < 4) {
                    ((TextView) dialog.findViewById(R.id.tv_thanks_title)).setText(R.string.txt_feedback_response_4);
                }
                dialog.setCancelable(false);
                mRatingBar.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Saved as a whole number and read by canShowRate to choose the next
                        // interval. A 3, for example, leads to a 10-hour wait.
                        editor.putInt("last_rate_value", (int) value).apply();
                        // After 2 seconds, below 4 stars leads to feedback and 4 or 5 to the store
                        // page.
                        if (value < 4) {
                            feedback();
                        } else {
                            rates();
                        }
                    }
                }, 2000);
            }
        });

        mRatingDialog = dialog;
        dialog.show();

        // Counted after show(), so a failure while displaying leaves the showing uncounted.
        editor.putInt("rate_presented", prefs.getInt("rate_presented", 0) + 1).apply();

        // Plays a 1→5 star sweep for 2 s after a 300 ms delay, then resets to 0 unless the user has
        // rated. The button stays disabled until the user rates.
        animator.setStartDelay(300);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(2000);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // onAnimationEnd also runs after cancel(). By then a user rating has enabled the
                // button, so the user's stars are kept; otherwise the bar goes back to empty.
                if (!btnRateNow.isEnabled())
                    mRatingBar.setRating(0);
            }
        });
        animator.start();
    }

    /**
     * With a network connection it opens the in-app feedback page with request code 201. Otherwise
     * it offers an email chooser with request code 200, and any failure there is ignored.
     */
    private void feedback() {
        if (Utils.isNetwork(mActivity)) {
            Intent i = new Intent(mActivity, LicenseActivity.class);
            i.putExtra("page", "http://www.audioeditor.example/feedback/");
            i.putExtra("title", "Send Feedback");
            mActivity.startActivityForResult(i, 201);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@audioeditor.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Improvement suggestions for " + mActivity.getString(R.string.app_name));
            Intent chooser = Intent.createChooser(intent, "Send feedback via");
            mActivity.startActivityForResult(chooser, 200);
        } catch (Exception e) {
        }
    }

    private void rates() {
        try {
            // Tries the store app's market scheme first. If starting it throws, for example when
            // no app handles the scheme, it falls back to the store's web page.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName()));
            mActivity.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mActivity.getPackageName()));
            mActivity.startActivity(intent);
        }
    }

    private void pro() {
        try {
            // Same store lookup as rates(), for the app's package name with ".pro" appended.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName() + ".pro"));
            mActivity.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mActivity.getPackageName() + ".pro"));
            mActivity.startActivity(intent);
        }
    }
}
