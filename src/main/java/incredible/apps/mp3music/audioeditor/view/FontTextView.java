/*
 * TextView that uses a lighter font from assets. The font is cached in its own static field,
 * separate from FontButton's, so all instances share one Typeface.
 */
package incredible.apps.mp3music.audioeditor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {

    static Typeface mTypeface;

    public FontTextView(Context context) {
        super(context);
        init();
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Null until the first FontTextView initializes outside edit mode.
     */
    public static Typeface getLightTypeface() {
        return mTypeface;
    }

    private void init() {
        // In the layout editor preview the asset is not loaded and the default typeface stays.
        if (isInEditMode()) {
            return;
        }

        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(getResources().getAssets(),
                    "fonts/GothamRnd-Light.otf");
        }
        setTypeface(mTypeface);
    }
}
