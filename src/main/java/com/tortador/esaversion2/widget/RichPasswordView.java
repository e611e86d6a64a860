/*
 * Password field that inflates a layout holding an EditText and an eye icon. Tapping the icon
 * flips isEyeOpen, swaps the icon and switches the text between masked and plain display. The text
 * is read and written only through the EditText, via the getter and setters at the end.
 */
package com.tortador.esaversion2.widget;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tortador.esaversion2.R;

/**
 * 密码输入框，可切换密码是否可见
 */
public class RichPasswordView extends RelativeLayout {

    private EditText mEtPassword;
    private ImageView mIvEye;
    /**
     * Starts false to match the closed icon set at the end of the constructor; the click handler
     * is the only code that changes it.
     */
    boolean isEyeOpen=false;

    public RichPasswordView(Context context) {
        this(context,null);
    }

    public RichPasswordView(Context context, AttributeSet attrs) {
        // Both shorter constructors chain to the three-argument one, passing null attributes and
        // style 0.
        this(context, attrs,0);
    }

    public RichPasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //加载布局
        LayoutInflater.from(context).inflate(R.layout.edit_password_with_eye,this, true);
        //初始化
        mEtPassword = findViewById(R.id.et_password);
        mIvEye = findViewById(R.id.iv_eye);

        //设置按钮的监听事件
        mIvEye.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isEyeOpen=!isEyeOpen;//首先取反取相反的
                if(isEyeOpen){
                    //切换图标
                    mIvEye.setImageResource(R.mipmap.icon_eye_open);
                    //密码明文显示
                    mEtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else{
                    mIvEye.setImageResource(R.mipmap.icon_eye_close);
                    mEtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                // Changing the transformation method can move the cursor, so this puts it back
                // after the last character, e.g. 6 characters gives selection 6.
                int pos = mEtPassword.getText().length();
                mEtPassword.setSelection(pos);
            }
        });

        //初始化时候
        mIvEye.setImageResource(R.mipmap.icon_eye_close);
    }

    public String getPassword() {
        return mEtPassword.getText().toString();
    }
    public void setPass(String passName){
        // Replaces the text only; the masked or plain state is left as it is.
        mEtPassword.setText(passName);
    }
    public  void  setHint(String hint){
        mEtPassword.setHint(hint);
    }
}
