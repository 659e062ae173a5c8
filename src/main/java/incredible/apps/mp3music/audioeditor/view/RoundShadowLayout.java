/*
 * A tile button is inflated from item_button and styled entirely from XML attributes: label, icon,
 * text size and colour, gradient colours, shadow colour, corner radius and elevation. A non-zero
 * elevation adds a state-dependent background. setBackgroundWithShadow builds that background once
 * the view has a height, because the gradient spans that height. While the tile is pressed or
 * focused it shows a flat fill of the second gradient colour with no shadow; otherwise it shows
 * the shadowed gradient.
 */
package incredible.apps.mp3music.audioeditor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import incredible.apps.mp3music.audioeditor.R;

public class RoundShadowLayout extends LinearLayout {
    public RoundShadowLayout(Context context) {
        super(context);
        init(null);
    }

    public RoundShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RoundShadowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public RoundShadowLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        setClickable(true);
        inflate(getContext(), R.layout.item_button, this);
        TextView textView = (TextView) findViewById(R.id.text);
        ImageView imageView = (ImageView) findViewById(R.id.icon);
        if (attrs == null) {
            return;
        }
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.RoundShadowLayout, 0, 0);
        String text;
        Drawable drawable;
        int elevation;
        int cornerRadius;
        int shadowColor;
        int backgroundColor2;
        int backgroundColor1;
        int textSize;
        int textColor;

        try {
            text = a.getString(R.styleable.RoundShadowLayout_tileText);
            drawable = a.getDrawable(R.styleable.RoundShadowLayout_tileIcon);
            // When an attribute is absent, the defaults are a white to light grey gradient, a dark
            // grey shadow, square corners and zero elevation, which skips the background below.
            backgroundColor1 = a.getColor(R.styleable.RoundShadowLayout_gradientStart, Color.WHITE);
            backgroundColor2 = a.getColor(R.styleable.RoundShadowLayout_gradientEnd, Color.LTGRAY);
            shadowColor = a.getColor(R.styleable.RoundShadowLayout_shadowColor, Color.DKGRAY);
            cornerRadius = a.getDimensionPixelSize(R.styleable.RoundShadowLayout_cornerRadius, 0);
            elevation = a.getDimensionPixelSize(R.styleable.RoundShadowLayout_shadowElevation, 0);
            // -1 marks "not set", so the layout's own text size is kept unless the attribute is
            // given.
            textSize = a.getDimensionPixelSize(R.styleable.RoundShadowLayout_tileTextSize, -1);
            textColor = a.getColor(R.styleable.RoundShadowLayout_tileTextColor, Color.WHITE);
        } finally {
            a.recycle();
        }

        imageView.setImageDrawable(drawable);
        textView.setText(text);
        textView.setTextColor(textColor);
        if (textSize >= 0) {
            // The value is already in pixels from getDimensionPixelSize, so it is applied as px to
            // avoid scaling twice.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (elevation > 0)
            setBackgroundWithShadow(this, backgroundColor1, backgroundColor2, cornerRadius, shadowColor, elevation, Gravity.BOTTOM);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static void setBackgroundWithShadow(
            final View view,
            final int backgroundColor1,
            final int backgroundColor2,
            final int cornerRadiusValue,
            final int shadowColorValue,
            final int elevationValue,
            final int shadowGravity) {
        // The gradient end point is this height, fixed when the background is built; the layout
        // preview uses 120 px, since preview views may not be laid out.
        int height = view.getHeight();

        if (view.isInEditMode()) {
            height = 120;
        }
        // Posting reschedules the whole build on the view's message queue, and it repeats until
        // layout has given the view a non-zero height.
        if (height == 0) {
            // not laid out yet; retry once the view has a height
            view.post(new Runnable() {
                @Override
                public void run() {
                    setBackgroundWithShadow(view, backgroundColor1, backgroundColor2, cornerRadiusValue, shadowColorValue, elevationValue, shadowGravity);
                }
            });
            return;
        }
        float[] radius = new float[]{
                cornerRadiusValue, cornerRadiusValue,
                cornerRadiusValue, cornerRadiusValue,
                cornerRadiusValue, cornerRadiusValue,
                cornerRadiusValue, cornerRadiusValue
        };

        Paint paint = new Paint();

        //fill
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(cornerRadiusValue, 0.0f, 0.0f, 0);

        //padding
        Rect padding = new Rect();

        if (shadowGravity == Gravity.CENTER) {

            //shadow all edges
            padding.left = elevationValue;
            padding.right = elevationValue;
            padding.top = elevationValue;
            padding.bottom = elevationValue;

        } else if (shadowGravity == Gravity.TOP) {

            //shadow top, left, right edges
            padding.left = elevationValue;
            padding.right = elevationValue;
            padding.top = elevationValue * 2;
            padding.bottom = elevationValue;

        } else {
            //shadow other edges
            padding.left = elevationValue;
            padding.right = elevationValue;
            padding.top = elevationValue;
            padding.bottom = elevationValue * 2;
        }

        //shadow vertical offset
        int dy;

        if (shadowGravity == Gravity.CENTER) {
            dy = 0;
        } else if (shadowGravity == Gravity.TOP) {
            dy = -1 * (elevationValue / 3);
        } else {
            dy = elevationValue / 3;
        }
        int alpha = 150;
        // Keeps the shadow colour's RGB but forces its alpha to 150 of 255, so any opacity set in
        // the attribute is ignored.
        int shadowColor = Color.argb(alpha, Color.red(shadowColorValue), Color.green(shadowColorValue), Color.blue(shadowColorValue));
        int pressedInsetHorizontal;
        // The shape is inset by two-thirds of the elevation on the left, top and right, and by the
        // full elevation at the bottom. For example, an elevation of 9 px gives 6 px insets and 9
        // px below, which is where the shadow is drawn.
        pressedInsetHorizontal = (int) (elevationValue * 2 / 3f);

        //setup view background
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setPadding(padding);
        shapeDrawable.getPaint().setShader(new LinearGradient(0, 0, 0, height, backgroundColor1, backgroundColor2, Shader.TileMode.MIRROR));
        shapeDrawable.getPaint().setShadowLayer(cornerRadiusValue / 3, 0.0f, dy, shadowColor);

        // A software layer is needed for the paint's shadow layer to be drawn around the shape.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, shapeDrawable.getPaint());
        shapeDrawable.setShape(new RoundRectShape(radius, null, null));

        LayerDrawable layerDrawableNormal = new LayerDrawable(new Drawable[]{shapeDrawable});
        layerDrawableNormal.setLayerInset(0, pressedInsetHorizontal, pressedInsetHorizontal, pressedInsetHorizontal, elevationValue);


        StateListDrawable drawable = new StateListDrawable();

        // The pressed and focused state is a flat fill of the second gradient colour with no
        // shadow, inset the same as the normal state so the tile does not shift.
        ShapeDrawable shapePressed = new ShapeDrawable();
        shapePressed.getPaint().setColor(backgroundColor2);
        shapePressed.setShape(new RoundRectShape(radius, null, null));

        LayerDrawable layerDrawablePressed = new LayerDrawable(new Drawable[]{shapePressed});
        layerDrawablePressed.setLayerInset(0, pressedInsetHorizontal, pressedInsetHorizontal, pressedInsetHorizontal, elevationValue);

        drawable.addState(new int[]{android.R.attr.state_focused}, layerDrawablePressed);
        drawable.addState(new int[]{android.R.attr.state_pressed}, layerDrawablePressed);

        // StateListDrawable uses the first state set that matches, so the empty, match-all set
        // must come after the pressed and focused entries.
        drawable.addState(new int[]{}, layerDrawableNormal);
        view.setBackground(drawable);
    }
}
