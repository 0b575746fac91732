/*
 * Builds the app's single theme pack from Android resources and a bundled font, and also holds
 * static helpers for number words and state colours. The constructor loads the Roboto asset and
 * reads four primary colour resources in light-to-dark order. It passes them, with the scale and
 * orientation, to ThemePack, and callers fetch the result through getCurrentThemePack. The
 * orientation flag is also kept here to choose the background drawable.
 */
package com.lanlara.b2c.Theme;

import android.content.Context;
import android.graphics.Typeface;

import com.lanlara.b2c.R;

/**
 * Simple class to select and provide accessors to current theme set.
 */
public class ThemeManager {

    /**
     * Set once in the constructor; chooses the landscape or portrait background.
     */
    private boolean mLandscape;
    private ThemePack mThemePack;

    /**
     * The same typeface is passed twice, so body text and buttons share one font. The colour array
     * order matters because ThemePack reads indexes 0 to 3 as primary, light, very light and dark.
     */
    public ThemeManager(Context context, boolean isLandscape,float scale)
    {
        mLandscape = isLandscape;

        //Load and create font
        Typeface typeFaceSource = Typeface.createFromAsset(context.getAssets(), "fonts/roboto.ttf");

        mThemePack = new ThemePack(
                isLandscape,
                R.drawable.company_logo,
                scale,
                "svg_button.svg",
                new int[]{
                        context.getResources().getColor(R.color.b2c_colour_primary),
                        context.getResources().getColor(R.color.b2c_colour_primary_light),
                        context.getResources().getColor(R.color.b2c_colour_primary_very_light),
                        context.getResources().getColor(R.color.b2c_colour_primary_dark)},
                typeFaceSource,
                typeFaceSource
        );
    }

    public static final String mNumberNames[] =
            {
                    "One","Two","Three","Four","Five","Six","Seven","Eight","Nine","Ten",
                    "Eleven","Twelve","Thirteen","Fourteen","Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen", "Twenty"
            };

    public ThemePack getCurrentThemePack()
    {
        return mThemePack;
    }

    /**
     * Index 0 maps to "One", so 0 gives "One" and 19 gives "Twenty". Out-of-range input such as 20
     * or -1 falls back to its digits, "20" and "-1".
     */
    public static String getStringZeroBasedNumber(int number)
    {
        if(number>=0 && number < mNumberNames.length)
            return mNumberNames[number];

        return String.valueOf(number);
    }

    public int getCurrentBackgroundResourceID()
    {
        if(mLandscape)
            return R.drawable.back_land;

        return R.drawable.back_port;
    }

    public enum PRESET_BRAND
    {
        BRAND_LANLARA,
        BRAND_CRAWFORDS,
        BRAND_CRAWFORDS_IQ,
        BRAND_BROADSPIRE,
        BRAND_IMPERIAL,
        BRAND_TIG,
        BRAND_DAVIES,
        BRAND_LV,
        BRAND_EVIIDASSISTLITE,
        BRAND_PRISMASSISTLITE,
        BRAND_AVIVA,
        BRAND_EXAMWORKS,
        BRAND_COVENTBRIDGE,
        BRAND_EVIIDLIVE
    }

    public static final int STATE_IMPORTANT_COLOUR = 0xAAFF3B00;

    /**
     * States 0, 1 and 2 get ARGB colours. Any other state returns 0, whose alpha byte is zero, so
     * it draws nothing.
     */
    public static int getColourForState(int state)
    {
        switch(state)
        {
            case 0:
                return 0x22000000;

            case 1:
                return STATE_IMPORTANT_COLOUR;

            case 2:
                return 0xAA69C442;
        }

        return 0x000000;
    }

}
