/*
 * Status screen whose factory takes a callback, theme and claim ref but keeps none of them, and
 * whose view is a bare LinearLayout made from the inflater's context.
 */
package com.lanlara.b2c.Fragments.Status;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Theme.ThemePack;

public class Fragment_Status extends Fragment
{
    public static Fragment_Status createFragment(Fragment_CallBack callback, ThemePack themePack, String claimRef)
    {
        return new Fragment_Status();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return new LinearLayout(inflater.getContext());
    }
}
