/*
 * Provides a fragment whose view is an empty LinearLayout built from the inflater's context.
 * Instances are obtained through a static factory that returns a new fragment on each call.
 */
package com.lanlara.b2c.Fragments.Messages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Theme.ThemePack;

public class Fragment_Messages extends Fragment
{
    public static Fragment_Messages createFragment(Fragment_CallBack callback, ThemePack themePack, String claimRef)
    {
        return new Fragment_Messages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return new LinearLayout(inflater.getContext());
    }
}
