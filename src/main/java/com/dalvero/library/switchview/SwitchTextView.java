/*
 * Makes a clickable TextView that toggles between two texts, one for the unchecked and one for the
 * checked state. The constructor reads the initial state and both texts and shows the matching
 * one. It then installs a click listener that flips the state, refreshes the text and notifies an
 * optional OnCheckedClickListener; setChecked and setCheckText refresh the text without notifying.
 */
package com.dalvero.library.switchview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.dalvero.library.R;

/**
 * 实现文本切换状态<br>
 * 点击我改变我的状态<br>
 * <p/>
 * 添加点击切换状态监听事件<br>
 * OnCheckedClickListener
 */
public class SwitchTextView extends AppCompatTextView {

    /**
     * 布尔值，通过这个值，来判断TextView是否被选中（被选中，变成另外一个文本）
     */
    private boolean isChecked = false;

    public SwitchTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //初始化
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SwitchTextView);
        isChecked = ta.getBoolean(R.styleable.SwitchTextView_checkedStv, false);
        // A missing text attribute yields null, which TextView displays as empty text.
        checkedBefore = ta.getString(R.styleable.SwitchTextView_uncheckedStvTxt);
        checkedAfter = ta.getString(R.styleable.SwitchTextView_checkedStvTxt);

        ta.recycle();

        //根据状态，改变其显示文本
        setChecked(isChecked);

        setClickable(true);
        // Calling setOnClickListener again from outside would replace this listener and stop the
        // toggling; use setOnCheckedClickListener for click callbacks.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flip first, then show: starting unchecked, a click sets the state to true and
                // shows checkedAfter.
                isChecked = !isChecked;
                SwitchTextView.this.setText();
                if (SwitchTextView.this.clickListener != null) {
                    SwitchTextView.this.clickListener.click(v);
                }
            }
        });
    }

    public SwitchTextView(Context context) {
        this(context, null);
    }

    public SwitchTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 选中之前的文本
     */
    private String checkedBefore;
    /**
     * 选中之后的文本
     */
    private String checkedAfter;

    /**
     * 选中后和选中前的文本
     *
     * @param checkedBefore 未选中时的文本
     * @param checkedAfter  选中时的文本
     */
    public void setCheckText(String checkedBefore, String checkedAfter) {
        // Arguments run unchecked text first and checked text second, the reverse of the icon
        // setters in the switch views.
        this.checkedAfter = checkedAfter;
        this.checkedBefore = checkedBefore;
        setText();
    }

    /**
     * 按照选中的状态，设置显示的文本
     */
    private void setText() {
        if (!isChecked) {
            setText(checkedBefore);
        } else {
            setText(checkedAfter);
        }
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
        setText();
    }

    private OnCheckedClickListener clickListener;

    public interface OnCheckedClickListener {
        /**
         * 当所实现的view被点击
         *
         * @param v view
         */
        void click(View v);
    }

    /**
     * 添加所实现的view点击事件
     *
     * @param clickListener click事件
     */
    public void setOnCheckedClickListener(OnCheckedClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
