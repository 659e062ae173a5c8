/*
 * A tile button is inflated from item_button, with its label and icon taken from the tileText and
 * tileIcon XML attributes. Its height is forced to two-thirds of its width. The background is a
 * rounded, vertically graded orange shape with a drop shadow below it.
 * generateBackgroundWithShadow is static and takes resource ids for corner radius, shadow colour
 * and elevation, so other views can reuse it.
 */
package incredible.apps.mp3music.audioeditor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import incredible.apps.mp3music.audioeditor.R;

public class RectLayout extends LinearLayout {



    private String text;
    private Drawable drawable;

    public RectLayout(Context context) {
        super(context);
        init(null);
    }

    public RectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public RectLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        setClickable(true);
        inflate(getContext(), R.layout.item_button, this);
        TextView textView = (TextView) findViewById(R.id.text);
        ImageView imageView = (ImageView) findViewById(R.id.icon);
        // A tile built in code has no attributes, so it keeps the layout's defaults and gets no
        // gradient background.
        if (attrs == null) {
            return;
        }
        // The TypedArray must be recycled once read; the finally block does this even if reading
        // an attribute throws.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.RectLayout, 0, 0);
        try {
            text = a.getString(R.styleable.RectLayout_tileText);
            drawable = a.getDrawable(R.styleable.RectLayout_tileIcon);
        } finally {
            a.recycle();
        }

        imageView.setImageDrawable(drawable);
        textView.setText(text);
        // The shadowed background is skipped in the layout preview, where only the text and icon
        // are shown.
        if (!isInEditMode()) {
            initBackground();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the measured width but sets the height to 67% of it. For example, 300 px wide
        // gives 201 px tall, whatever height the parent offered.
        setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * 0.67f));
    }

    private void initBackground() {
        int startColor = 0xFFFF5E3A;
        int endColor = 0xFFFF9500;
        // These are resource ids, not pixel values or colours; generateBackgroundWithShadow
        // resolves them through getDimension and ContextCompat.getColor.
        int cornerRadius = R.dimen.radius_corner;
        int shadowColor = R.color.shadowColor;
        int elevation = R.dimen.elevation;
        int shadowGravity = Gravity.BOTTOM;
        setBackground(generateBackgroundWithShadow(this, startColor, endColor, cornerRadius,
                shadowColor, elevation, shadowGravity));
    }

    public static Drawable generateBackgroundWithShadow(
            View view,
            int startColor,
            int endColor,
            int cornerRadius,
            int shadowColor,
            int elevation,
            int shadowGravity) {

        float cornerRadiusValue = view.getContext().getResources().getDimension(cornerRadius);
        int elevationValue = (int) view.getContext().getResources().getDimension(elevation);
        int shadowColorValue = ContextCompat.getColor(view.getContext(), shadowColor);
        // RoundRectShape takes an x and y radius for each of the four corners, so the same value
        // repeated eight times gives uniformly round corners.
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

        // Padding leaves room for the shadow on its side. With BOTTOM, as initBackground passes,
        // an elevation of 12 px gives 12 px on the left, top and right and 24 px at the bottom.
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
            // The shadow is shifted a third of the elevation toward the chosen edge. For example,
            // an elevation of 12 px gives an offset of 4 px down.
            dy = elevationValue / 3;
        }

        //setup view background
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setPadding(padding);
        // The gradient is made for the drawable's height whenever its bounds change: called from a
        // constructor, the view has no height yet.
        shapeDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, 0, height, startColor, endColor, Shader.TileMode.MIRROR);
            }
        });
        shapeDrawable.getPaint().setShadowLayer(cornerRadiusValue / 3, 0.0f, dy, shadowColorValue);

        // A software layer is used because Paint shadow layers on shapes are drawn reliably only
        // under software rendering.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, shapeDrawable.getPaint());
        shapeDrawable.setShape(new RoundRectShape(radius, null, null));

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shapeDrawable});
        // The shape is inset by the elevation at the sides and twice that at the top and bottom,
        // so the shadow drawn around it stays inside the view's bounds.
        int inset = elevationValue * 2;
        layerDrawable.setLayerInset(0, elevationValue, inset, elevationValue, inset);

        return layerDrawable;
    }
}
