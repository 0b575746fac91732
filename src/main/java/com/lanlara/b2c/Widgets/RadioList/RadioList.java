package com.lanlara.b2c.Widgets.RadioList;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;
import com.lanlara.b2c.Theme.ThemePack;

/**
 * A group of radio buttons, one per item key, of which one can be chosen. A choice made by the
 * user reports 1 to the validator under this view's tag.
 */
public class RadioList extends RadioGroup {

    private final Quest_ViewGenerator.Element_Validator mValidator;
    private ThemePack mThemePack;
    private boolean mNotify = true;

    public RadioList(Context context, Quest_ViewGenerator.Element_Validator validator) {
        super(context);
        mValidator = validator;
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mNotify && mValidator != null && checkedId != -1)
                    mValidator.elementValueChanged((Integer) getTag(), 1);
            }
        });
    }

    public void initialize(ThemePack themePack) {
        mThemePack = themePack;
    }

    public void addButton(String key, String name, boolean readOnly) {
        RadioButton button = new RadioButton(getContext());
        button.setId(generateViewId());
        button.setTag(key);
        button.setText(name);
        button.setTextColor(mThemePack.mTextColour);
        button.setTypeface(mThemePack.mTypeFace);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        button.setEnabled(!readOnly);
        addView(button);
    }

    /**
     * Chooses the button of the key; with notify false the validator is not told.
     */
    public void selected(String key, boolean notify) {
        RadioButton button = (RadioButton) findViewWithTag(key);
        if (button == null)
            return;
        mNotify = notify;
        check(button.getId());
        mNotify = true;
    }

    /**
     * The key of the chosen button, or null when none is chosen.
     */
    public String getSelectedRadioKey() {
        RadioButton button = (RadioButton) findViewById(getCheckedRadioButtonId());
        return button == null ? null : (String) button.getTag();
    }
}
