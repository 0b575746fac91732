package com.lanlara.b2c.Widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of rows, each holding a CheckBox and standing for one item key. Tapping a row ticks its
 * box; every change reports the number of ticked rows to the validator under this view's tag.
 */
public class CheckBoxList extends LinearLayout {

    private final Quest_ViewGenerator.Element_Validator mValidator;
    private final List<CheckBox> mCheckBoxes = new ArrayList<>();
    private final List<String> mKeys = new ArrayList<>();

    public CheckBoxList(Context context, Quest_ViewGenerator.Element_Validator validator) {
        super(context);
        mValidator = validator;
    }

    /**
     * The row must hold its CheckBox as a direct child.
     */
    public void addViewWithKey(ViewGroup row, String key) {
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof CheckBox) {
                final CheckBox checkBox = (CheckBox) row.getChildAt(i);
                mCheckBoxes.add(checkBox);
                mKeys.add(key);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (mValidator != null)
                            mValidator.elementValueChanged((Integer) getTag(), getSelectedCount());
                    }
                });
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkBox.isEnabled())
                            checkBox.setChecked(!checkBox.isChecked());
                    }
                });
            }
        }
        addView(row);
    }

    private int getSelectedCount() {
        int count = 0;
        for (CheckBox checkBox : mCheckBoxes) {
            if (checkBox.isChecked())
                count++;
        }
        return count;
    }

    /**
     * The keys of the ticked rows in list order, joined by commas, e.g. "3,7".
     */
    public String getSelectedKeys() {
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < mCheckBoxes.size(); i++) {
            if (mCheckBoxes.get(i).isChecked()) {
                if (keys.length() > 0)
                    keys.append(",");
                keys.append(mKeys.get(i));
            }
        }
        return keys.toString();
    }
}
