/*
 * Makes a radio button whose checked state is shown by swapping its background between two image
 * resources. The constructor reads both resources and paints the current state. It then installs a
 * CompoundButton listener that repaints on every change before passing the change on to an
 * optional listener of this class's own type.
 */
package com.dalvero.library.switchview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.dalvero.library.R;

/**
 * 将原选项框的背景换成自定义的选中、非选中的图标
 */
public class SwitchRadioButton extends AppCompatRadioButton {
    /**
     * 背景 选中之前的状态
     */
    private int checkedBefore;
    /**
     * 背景 选中后的状态
     */
    private int checkedAfter;


    public SwitchRadioButton(Context context) {
        this(context, null);
    }

    public SwitchRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        // A checked state from XML is set by the superclass constructor before the listener below
        // is installed, so the icon is also painted directly once the resources are read.
        super(context, attrs, defStyleAttr);
        //读取自定义属性
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SwitchRadioButton);
        //选中 非选中 图标资源
        checkedBefore = ta.getResourceId(R.styleable.SwitchRadioButton_uncheckedSrbIcon, R.mipmap.srb_default_unchecked);
        checkedAfter = ta.getResourceId(R.styleable.SwitchRadioButton_checkedSrbIcon, R.mipmap.srb_default_checked);
        //回收ta
        ta.recycle();

        //设置选中 非选中 背景图标
        setCheckedIcon();
        //设置点击响应
        setClickable(true);
        //监听改变
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //改变选中 非选中 背景图标
                setCheckedIcon();
                // Unchecking by a RadioGroup also passes through this listener, so the background
                // of the button being cleared is updated as well; with no outside listener set,
                // only the background changes.
                if (onCheckedChangedListener != null) {
                    onCheckedChangedListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
    }

    /**
     * 设置选中 非选中 图标
     */
    private void setCheckedIcon() {
        if (isChecked()) {
            setBackgroundResource(checkedAfter);
        } else {
            setBackgroundResource(checkedBefore);
        }
    }

    /**
     * 设置选中 非选中 的图标
     *
     * @param checkedAfter  选中时显示的图标 <code>R.drawable</code>
     * @param checkedBefore 非选中时显示的图标 <code>R.drawable</code>
     */
    public void setCheckedIcon(int checkedAfter, int checkedBefore) {
        // The checked icon is the first argument and the unchecked one the second; the current
        // state is repainted immediately.
        this.checkedAfter = checkedAfter;
        this.checkedBefore = checkedBefore;
        //设置图标
        setCheckedIcon();
    }

    /**
     * 选中改变监听事件
     */
    private OnCheckedChangedListener onCheckedChangedListener;

    public interface OnCheckedChangedListener {
        /**
         * @param buttonView 当前所点击的控件
         * @param isChecked  改变后的值
         */
        void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
    }

    /**
     * 设置选中改变监听，在背景图标更新之后回调
     *
     * @param onCheckedChangedListener 选中改变监听事件
     */
    public void setOnCheckedChangedListener(OnCheckedChangedListener onCheckedChangedListener) {
        // Register outside listeners here rather than through the inherited
        // setOnCheckedChangeListener, which would replace the internal listener and freeze the
        // background.
        this.onCheckedChangedListener = onCheckedChangedListener;
    }
}
