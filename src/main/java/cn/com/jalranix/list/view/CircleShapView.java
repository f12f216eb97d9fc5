/*
 * Draws a filled color swatch circle centered in the view, with optional marks on top. Two
 * specific very light fills get a faint outline, a diagonal line is drawn when the enabled flag is
 * set, and an outer ring is drawn when selected. The state lives in three fields, set from XML
 * attributes, setPaintColor or setSelected. Each change triggers a redraw that recomputes all
 * geometry from the measured size.
 */
package cn.com.jalranix.list.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.com.jalranix.list.R;

public class CircleShapView extends View {
    /**
     * 颜色
     */
    private int mPaintSelectColor = 0xFF181818;
    //是否被选中 选中的线的颜色跟随背景的颜色改变
    private boolean isSelected = false;
    /**
     * Only the two-argument setSelected changes this flag, so the diagonal line is hidden by
     * default.
     */
    private boolean isEnabled = false;

    /**
     * This constructor skips reading attributes, so the default dark color and the unselected
     * state apply.
     */
    public CircleShapView(Context context) {
        super(context);
    }

    public CircleShapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context, attrs);
    }

    public CircleShapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context, attrs);
    }

    public void setPaintColor(int color) {
        mPaintSelectColor = color;
        postInvalidate();
    }

    //初始化自定义属性
    private void initPaint(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleShapView);
        // Attributes are read by raw styleable index: index 1 gives the fill color and index 0 the
        // selected flag. Each falls back to the current field value when the attribute is absent.
        mPaintSelectColor = a.getColor(1, mPaintSelectColor);
        isSelected = a.getBoolean(0, isSelected);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(mPaintSelectColor);
        paint.setStyle(Paint.Style.FILL);
        // The radius comes from the smaller side so the circle fits. For a 100x80 view, px is 80
        // and radius is 40, and the fill is drawn at radius 31, leaving room for the selection
        // ring outside it.
        int px = getMeasuredWidth() > getMeasuredHeight() ? getMeasuredHeight() : getMeasuredWidth();
        float radius = px / 2.0f;
        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius - 9, paint);
        // These two light fills get a thin translucent dark ring at radius minus 8.5, just outside
        // the fill edge, so they stay visible on a light background.
        if (mPaintSelectColor == Color.parseColor("#fcfcfc") || mPaintSelectColor == Color.parseColor("#fafafa")) {
            Paint whitePaint = new Paint();
            whitePaint.setAntiAlias(true);
            whitePaint.setStrokeWidth(2);
            whitePaint.setColor(Color.parseColor(mPaintSelectColor == Color.parseColor("#fcfcfc") ? "#0A000000" : "#0C000000"));
            whitePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius - 8.5f, whitePaint);
        }

        if (isEnabled) {
            Paint focusPaint = new Paint();
            focusPaint.setAntiAlias(true);
            focusPaint.setStrokeWidth(2.5f);
            focusPaint.setColor(Color.parseColor("#C0FF3300"));
            focusPaint.setStyle(Paint.Style.FILL);
            // focusWidth is the fill radius divided by the square root of two, so the line runs
            // corner to corner across the square inscribed in the fill circle. With a fill radius
            // of 31 it is about 21.9, giving a line from about (28.4, 18.1) to (71.9, 61.9) in a
            // 100x80 view.
            Float controlWidth = (radius - 9) * (radius - 9);
            Float focusWidth = Float.valueOf(Math.sqrt(controlWidth / 2) + "");
            canvas.drawLine(getMeasuredWidth() / 2 - focusWidth + 0.3f, getMeasuredHeight() / 2 - focusWidth,
                    getMeasuredWidth() / 2 + focusWidth, getMeasuredHeight() / 2 + focusWidth, focusPaint);
        }
        if (isSelected) {
            //画选中的线
            Paint selectPaint = new Paint();
            selectPaint.setAntiAlias(true);
            selectPaint.setStrokeWidth(mPaintSelectColor == Color.parseColor("#fcfcfc") ? 3 : 2.5f);
            // The two light fills draw the ring in the theme yellow, because a ring in the fill
            // color would not show; the lightest one also gets a thicker stroke. Other fills ring
            // in their own color at radius minus 2, leaving a gap past the fill edge at radius
            // minus 9.
            selectPaint.setColor(mPaintSelectColor == Color.parseColor("#fcfcfc") || mPaintSelectColor == Color.parseColor("#fafafa") ? ContextCompat.getColor(getContext(), R.color.themeYellow) : mPaintSelectColor);
            selectPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius - 2, selectPaint);
        }
        super.onDraw(canvas);
    }

    public void setSelected(boolean selected, boolean isEnable) {
        this.isSelected = selected;
        this.isEnabled = isEnable;
        invalidate();
    }

    @Override
    public void setSelected(boolean select) {
        this.isSelected = select;
        invalidate();
    }
}
