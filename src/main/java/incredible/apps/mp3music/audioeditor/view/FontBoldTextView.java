/*
 * TextView that applies the typeface cached in FontButton's static field. It loads the font from
 * the asset on first use if no FontButton has done so yet, and skips font loading in the layout
 * editor preview.
 */
package incredible.apps.mp3music.audioeditor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontBoldTextView extends TextView {

    public FontBoldTextView(Context context) {
        super(context);
        init();
    }

    public FontBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FontBoldTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }

        // Storing the font in FontButton's field lets one Typeface instance serve all views of
        // both classes.
        if (FontButton.mTypeface == null) {
            FontButton.mTypeface = Typeface.createFromAsset(getResources().getAssets(),
                    "fonts/GothamRnd-Book_0.otf");
        }
        setTypeface(FontButton.mTypeface);
    }
}
