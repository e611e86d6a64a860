/*
 * Builds a TextView that shows one icon beside its text, sized and placed from XML attributes. The
 * shorter constructors chain into the three-argument one with a null AttributeSet or a zero
 * default style. That constructor copies each attribute into a field and recycles the TypedArray,
 * then setView turns the fields into the icon.
 */
package com.dalvero.library.drawableview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalvero.library.R;

/**
 * 文本
 */
public class DrawableTextView extends TextView {

    private float mIconPadding;
    private float mIconHeight;
    private float mIconWidth;
    private int mDrawableIcon;
    private int mDrawableGravity;


    public DrawableTextView(Context context) {
        this(context, null);
    }

    public DrawableTextView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public DrawableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // With a null AttributeSet every lookup below returns its default, so an instance built in
        // code still shows the default icon, 60 by 60 pixels, on the left.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DrawableTextView);
        mIconPadding = ta.getDimension(R.styleable.DrawableTextView_tv_drawablePadding, 14f);
        mIconHeight = ta.getDimension(R.styleable.DrawableTextView_tv_drawableHeight, 60f);
        mIconWidth = ta.getDimension(R.styleable.DrawableTextView_tv_drawableWidth, 60f);
        mDrawableIcon = ta.getResourceId(R.styleable.DrawableTextView_tv_drawableIcon, R.mipmap.drawableview_default);
        mDrawableGravity = ta.getInteger(R.styleable.DrawableTextView_tv_gravity, 1);

        //回收TypedArray
        ta.recycle();
        setView();
    }

    private void setView() {
        Drawable drawable = getResources().getDrawable(mDrawableIcon);
        // Bounds are required here because setCompoundDrawables uses them as the drawn size.
        drawable.setBounds(0, 0, (int) mIconWidth, (int) mIconHeight);
        setCompoundDrawablePadding((int) mIconPadding);

        // Values 1 to 4 select left, top, right and bottom; any other value is treated as left.
        switch (mDrawableGravity) {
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
