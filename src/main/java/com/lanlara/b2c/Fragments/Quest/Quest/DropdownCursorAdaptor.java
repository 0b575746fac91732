/*
 * Adapts a cursor of list group rows for a spinner. Each row gets one TextView styled from the
 * ThemePack's normal font size, typeface, text colour and padding, and its text comes from the
 * row's item_name column.
 */
package com.lanlara.b2c.Fragments.Quest.Quest;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.lanlara.b2c.Theme.ThemePack;

/**
 * Shows a list group's rows by their item_name in a spinner.
 */
public class DropdownCursorAdaptor extends CursorAdapter {

    private final ThemePack mThemePack;

    public DropdownCursorAdaptor(Context context, Cursor cursor, ThemePack themePack) {
        // Flags 0 means no automatic requery and no content observer is registered.
        super(context, cursor, 0);
        mThemePack = themePack;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        TextView view = new TextView(context);
        // The theme's font size is applied in raw pixels, so it is not scaled for screen density.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        view.setTypeface(mThemePack.mTypeFace);
        view.setTextColor(mThemePack.mTextColour);
        view.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
        return view;
    }

    /**
     * Looks up item_name by name on every bind, so the cursor must include that column, as well as
     * the _id column that CursorAdapter itself requires.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("item_name")));
    }
}
