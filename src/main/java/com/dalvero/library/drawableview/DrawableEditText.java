/*
 * Builds an EditText that shows one icon beside its text, sized and placed from XML attributes.
 * Every constructor hands off to setView, which reads the attributes only when an AttributeSet is
 * given, so an instance built in code with just a Context gets no icon.
 */
package com.dalvero.library.drawableview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dalvero.library.R;

/**
 * 文本
 */
public class DrawableEditText extends EditText {

    /**
     * Icon gap and size as returned in pixels by getDimension; the 14 and 40 defaults are used as
     * pixel values unchanged.
     */
    private float mIconPadding;
    private float mIconHeight;
    private float mIconWidth;
    private int mDrawableIcon;


    public DrawableEditText(Context context) {
        super(context);
        setView(context, null);
    }

    public DrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setView(context, attrs);
    }

    public DrawableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setView(context, attrs);
    }

    private void setView(Context context, AttributeSet attrs) {
        // With no attributes nothing is read or drawn, and the fields stay at zero.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DrawableEditText);
            mIconPadding = ta.getDimension(R.styleable.DrawableEditText_et_drawablePadding, 14f);
            mIconHeight = ta.getDimension(R.styleable.DrawableEditText_et_drawableHeight, 40f);
            mIconWidth = ta.getDimension(R.styleable.DrawableEditText_et_drawableWidth, 40f);
            mDrawableIcon = ta.getResourceId(R.styleable.DrawableEditText_et_drawableIcon, R.mipmap.drawableview_default);

            // Values 1 to 4 pick left, top, right or bottom; 1 is the default, and the switch
            // below sends any other value to the left side.
            int drawGravity = ta.getInteger(R.styleable.DrawableEditText_et_gravity, 1);

            //回收TypedArray
            ta.recycle();

            Drawable drawable = getResources().getDrawable(mDrawableIcon);
            // setCompoundDrawables draws a drawable at its current bounds, so they must be set
            // first; the float sizes are truncated, so 40.7 becomes 40.
            drawable.setBounds(0, 0, (int) mIconWidth, (int) mIconHeight);
            setCompoundDrawablePadding((int) mIconPadding);

            switch (drawGravity) {
                case 1://左
                    setCompoundDrawables(drawable, null, null, null);
                    break;
                case 2://上
                    setCompoundDrawables(null, drawable, null, null);
                    break;
                case 3://右
                    setCompoundDrawables(null, null, drawable, null);
                    break;
                case 4://下
                    setCompoundDrawables(null, null, null, drawable);
                    break;
                default://默认
                    setCompoundDrawables(drawable, null, null, null);
                    break;
            }
        }
    }
}
