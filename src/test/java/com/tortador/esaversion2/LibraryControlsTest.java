/*
 * Builds each control of the drawable and switch view library straight from a context under
 * Robolectric, with attributes from Robolectric's attribute set builder. It checks which mipmap
 * resource each drawable was loaded from instead of comparing drawable objects. The switch tests
 * route every listener callback into the shared heard list, so its string form records the checked
 * states in the order they were reported. JUnit makes a new instance for each test method, so
 * heard starts empty in every test. The last test reaches into the password widget through its
 * child view ids.
 */
package com.tortador.esaversion2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dalvero.library.drawableview.DrawableEditText;
import com.dalvero.library.drawableview.DrawableTextView;
import com.dalvero.library.switchview.SwitchCheckedBox;
import com.dalvero.library.switchview.SwitchRadioButton;
import com.dalvero.library.switchview.SwitchTextView;
import com.tortador.esaversion2.widget.RichPasswordView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The controls of com.dalvero.library, and the password field built on them, as a layout makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryControlsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listeners append here instead of asserting inside the callback, so one assertion on toString
     * checks both the values and their order.
     */
    private final List<Boolean> heard = new ArrayList<>();

    /**
     * Reads the resource id Robolectric recorded when the drawable was created, so an icon is
     * identified by the mipmap it came from.
     */
    private static int iconOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void drawableViewsPutTheIconOnTheirGravitySide() {
        // getCompoundDrawables returns left, top, right, bottom; with et_gravity 3 the icon is
        // expected in slot 2, the right. With no icon attribute it is the library's default
        // mipmap.
        Drawable[] edit = new DrawableEditText(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.et_gravity, "3").build()).getCompoundDrawables();
        assertNull(edit[0]);
        assertEquals(R.mipmap.drawableview_default, iconOf(edit[2]));

        // Here tv_gravity 2 puts the given icon in slot 1, the top, and the left slot stays empty.
        Drawable[] text = new DrawableTextView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tv_gravity, "2")
                .addAttribute(R.attr.tv_drawableIcon, "@mipmap/icon_add").build()).getCompoundDrawables();
        assertNull(text[0]);
        assertEquals(R.mipmap.icon_add, iconOf(text[1]));
        // No size attribute is set, so the 60 pixel width is what the view gives the icon on its
        // own.
        assertEquals(60, text[1].getBounds().width());
    }

    @Test
    public void switchButtonsShowTheirStateAndCallTheirListener() {
        SwitchCheckedBox box = new SwitchCheckedBox(context);
        assertEquals(R.mipmap.scb_default_unchecked, iconOf(box.getBackground()));
        box.setOnCheckedChangeListener(new SwitchCheckedBox.OnCheckedChangerListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                heard.add(isChecked);
            }
        });
        // A click toggles the box from unchecked to checked, the background swaps to the checked
        // mipmap, and the listener records true.
        box.performClick();
        assertEquals(R.mipmap.scb_default_checked, iconOf(box.getBackground()));

        SwitchRadioButton radio = new SwitchRadioButton(context);
        assertEquals(R.mipmap.srb_default_unchecked, iconOf(radio.getBackground()));
        radio.setOnCheckedChangedListener(new SwitchRadioButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                heard.add(isChecked);
            }
        });
        // setChecked called from code also reaches the listener, once for each change.
        radio.setChecked(true);
        assertEquals(R.mipmap.srb_default_checked, iconOf(radio.getBackground()));
        radio.setChecked(false);
        assertEquals(R.mipmap.srb_default_unchecked, iconOf(radio.getBackground()));
        // One true comes from the box click, then true and false come from the two radio calls.
        assertEquals("[true, true, false]", heard.toString());
    }

    @Test
    public void switchTextViewSwapsItsTextsOnATap() {
        SwitchTextView view = new SwitchTextView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.uncheckedStvTxt, "Off")
                .addAttribute(R.attr.checkedStvTxt, "On").build());
        view.setOnCheckedClickListener(new SwitchTextView.OnCheckedClickListener() {
            @Override
            public void click(View v) {
                // The view is read inside the callback after the tap has toggled it, so the first
                // tap records true.
                heard.add(((SwitchTextView) v).isChecked());
            }
        });
        // Before any tap, the unchecked text shows.
        assertEquals("Off", view.getText().toString());
        view.performClick();
        assertEquals("On", view.getText().toString());
        view.performClick();
        assertEquals("Off", view.getText().toString());
        assertEquals("[true, false]", heard.toString());
    }

    @Test
    public void passwordEyeShowsAndHidesThePassword() {
        RichPasswordView view = new RichPasswordView(context);
        view.setPass("secret");
        EditText field = view.findViewById(R.id.et_password);
        View eye = view.findViewById(R.id.iv_eye);
        // The first tap on the eye shows the text plainly and the second masks it again; neither
        // changes the password.
        eye.performClick();
        assertTrue(field.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        eye.performClick();
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("secret", view.getPassword());
    }
}
