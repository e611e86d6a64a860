/*
 * Makes a checkbox whose checked state is shown by swapping its background between two image
 * resources. The constructor reads both resources and paints the current state. It then installs a
 * CompoundButton listener that repaints on every change and afterwards forwards the change to an
 * optional listener of this class's own type, so that listener sees the background already
 * updated.
 */
package com.dalvero.library.switchview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.dalvero.library.R;

/**
 * 将原复选框的背景换成自定义的选中、非选中的图标
 */
public class SwitchCheckedBox extends AppCompatCheckBox {
    /**
     * 背景 选中之前的状态
     */
    private int checkedBefore;
    /**
     * 背景 选中后的状态
     */
    private int checkedAfter;

    public SwitchCheckedBox(Context context) {
        this(context, null);
    }

    public SwitchCheckedBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchCheckedBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // Any android:checked from XML is applied inside the superclass constructor, before the
        // listener below exists, which is why setCheckedIcon is also called directly once the
        // resources are known.
        super(context, attrs, defStyleAttr);
        //读取自定义属性
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SwitchCheckBox);
        //选中 非选中 图标资源
        checkedBefore = ta.getResourceId(R.styleable.SwitchCheckBox_uncheckedScbIcon, R.mipmap.scb_default_unchecked);
        checkedAfter = ta.getResourceId(R.styleable.SwitchCheckBox_checkedScbIcon, R.mipmap.scb_default_checked);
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
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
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
        // Mind the order: the checked icon comes first, then the unchecked one, and the current
        // state is repainted at once.
        this.checkedAfter = checkedAfter;
        this.checkedBefore = checkedBefore;
        //设置图标
        setCheckedIcon();
    }

    /**
     * 选中改变监听事件
     */
    private OnCheckedChangerListener onCheckedChangeListener;

    public interface OnCheckedChangerListener {
        /**
         * @param buttonView 当前所点击的控件
         * @param isChecked  改变后的值
         */
        void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
    }

    /**
     * 设置选中改变监听，在背景图标更新之后回调
     *
     * @param onCheckedChangeListener 选中改变监听事件
     */
    public void setOnCheckedChangeListener(OnCheckedChangerListener onCheckedChangeListener) {
        // This overload takes the class's own interface. Passing a
        // CompoundButton.OnCheckedChangeListener instead would reach the inherited setter and
        // replace the internal listener, so the background would stop following the state.
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

}
