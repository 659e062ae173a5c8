/*
 * About screen with actions for sharing the app, viewing licenses and the privacy page, rating,
 * and contacting support. The share, policy, translate and email actions are wrapped in try
 * blocks, so a failure such as no app to handle the intent is dropped silently and the user stays
 * here. Feedback opens a web form inside LicenseActivity when a network is available; otherwise it
 * falls back to an email chooser.
 */
package incredible.apps.mp3music.audioeditor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import incredible.apps.mp3music.audioeditor.dialog.AppRater;
import incredible.apps.mp3music.audioeditor.util.Utils;

public class InfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.content_main).setBackgroundResource(MusicEditorApp.isLight ? R.drawable.light_background : R.drawable.dark_background);
        findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    // The shared text is the app_share string followed by the package name and a
                    // closing quote character.
                    intent.putExtra(
                            Intent.EXTRA_TEXT,
                            getString(R.string.app_share) + getPackageName()
                                    + "\"");
                    startActivity(Intent.createChooser(intent,
                            getString(R.string.share_via)));
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void onLicence(View v) {
        startActivity(new Intent(this, LicenseActivity.class));
    }

    public void onPolicy(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example/video-to-mp3-converter-privacy-policy/")));
        } catch (Exception ignored) {
        }
    }

    public void onTranslate(View v) {
        try {
            // Any exception from prepareEmail is dropped, leaving the user on this screen.
            prepareEmail(getString(R.string.app_name) + "- Translate");
        } catch (Exception ignored) {
        }
    }

    public void onRate(View v) {
        new AppRater(this).showAlert();
    }

    private void feedback(String s) {
        if (Utils.isNetwork(this)) {
            // The page extra makes LicenseActivity load this URL instead of the bundled license
            // file; started with request code 201.
            Intent intent = new Intent(this, LicenseActivity.class);
            intent.putExtra("page", "http://www.publisher.example/feedback/");
            intent.putExtra("title", "Send Feedback");
            startActivityForResult(intent, 201);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The message/rfc822 type steers the chooser toward email apps; the chooser is
                // started with request code 200.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"support@publisher.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, s);
                intent.putExtra(Intent.EXTRA_TEXT,
                        "Please write your message here & avoid to change subject");
                startActivityForResult(
                        Intent.createChooser(intent, "Send feedback via"), 200);
            } catch (Exception ignored) {
            }
        }
    }

    public void onHelp(View v) {
        feedback(getString(R.string.app_name) + "- Feedback");
    }
}
