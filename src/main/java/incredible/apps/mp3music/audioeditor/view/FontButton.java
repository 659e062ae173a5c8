/*
 * Button that sets a font read from assets and keeps it in a package-visible static field.
 * FontBoldTextView also reads and fills that field, so once loaded the font is reused by every
 * later instance of either class.
 */
package incredible.apps.mp3music.audioeditor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class FontButton extends Button {

    /**
     * Null until the first init outside edit mode loads it.
     */
    static Typeface mTypeface;

    public FontButton(Context context) {
        super(context);
        init();
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }

        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(
                    getResources().getAssets(), "fonts/GothamRnd-Book_0.otf");
        }
        if (mTypeface != null) {
            setTypeface(mTypeface);
        }
    }

    /**
     * Returns null until one of these views, or a FontBoldTextView, has been built outside edit
     * mode.
     */
    public static Typeface getBoldTypeface() {
        return mTypeface;
    }
}
