/*
 * Holds theme values derived once from a display scale and orientation, plus fade-and-grow
 * animation presets for views. The constructor multiplies base pixel sizes by the scale, picks
 * width limits per orientation, and stores the colours and typefaces it receives. All of these are
 * public mutable fields that widgets such as DatePicker_Dialog read directly. The animate methods
 * reset a view to a preset's starting alpha and scale, then run the view's ViewPropertyAnimator
 * toward the preset's end values.
 */
package com.lanlara.b2c.Theme;

import android.graphics.Typeface;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Provides a set of pre-defined theme values applied throughout the application UI
 */
public class ThemePack
{
    //Applies default values for general UI-object
    public ThemePack(boolean isLandscape, int brandResourceID,float scale, String svgButtonBack,int colours[], Typeface typeFace, Typeface typeFaceButton)
    {
        // Stored first because every scaled size below multiplies by the field rather than the
        // parameter.
        mScale = scale;
        mBrandResourceID = brandResourceID;
        mSVGButtonBack = svgButtonBack;

        //Primary Theme Colour
        mThemeColour = colours[0];
        // colours needs at least four entries. With fewer, this line or the one before it throws
        // ArrayIndexOutOfBoundsException.
        mThemeColourLight = colours[1];
        mThemeColourVLight = colours[2];
        mThemeColourDark = colours[3];

        //Default Margin of View/View groups
        mElementMargin = (int) (24.f * mScale);

        //Default Padding of View/View groups
        mElementPaddingSmall = (int) (7.f * mScale);
        // The int cast truncates. At scale 1.5, padding 12 becomes 18, and the small padding 7
        // becomes 10 (10.5 truncated).
        mElementPadding = (int) (12.f * mScale);

        //Common font attributes
        mFontSizeTiny   =(int) (20.f * mScale);
        // Sizes are truncated to whole pixels before they land in float fields. For example, scale
        // 1.3 gives a normal size of 44, not 44.2. They are pixel values, used with
        // COMPLEX_UNIT_PX.
        mFontSizeSmall  =(int) (29.f * mScale);
        mFontSizeNormal =(int) (34.f * mScale);
        mFontSizeLarge  =(int) (38.f * mScale);
        mFontSizeXLarge =(int) (42.f * mScale);

        mIconSize = (int) (64.f * mScale);

        //Default Text Colour
        mTextColour         = 0xFF000000;
        mTextColourDark     = 0xDD222222;
        mTextColourLight    = 0xFFffffff;
        mTextColourSilver   = 0xAAFFFFFF;

        // These translucent colours are fixed and do not depend on the brand colours passed in.
        mBackgroundWhite    = 0x99FFFFFF;
        mThemeColourAlpha   = 0xAA000000;

        //Set the min widths for views according to scale
        if(isLandscape)
        {
            // Landscape allows wider views. At scale 1.0 the main width range is 570 to 580 pixels
            // here, against 470 to 480 in portrait, while the tiny minimum is 250 in both.
            mMinViewWidth = (int) (570 * mScale);
            mMinViewWidthSmall = (int) (440 * mScale);
            mMinViewWidthTiny = (int) (250 * mScale);
            mMaxViewWidth = (int) (580 * mScale);
        }
        else
        {
            mMinViewWidth = (int) (470 * mScale);
            mMinViewWidthSmall = (int) (380 * mScale);
            mMinViewWidthTiny = (int) (250 * mScale);
            mMaxViewWidth = (int) (480 * mScale);
        }

        mTypeFace = typeFace;
        mTypeFaceButton = typeFaceButton;

        // Arguments are alpha from and to, scale from and to, start delay ms, duration ms and
        // interpolator. Buttons start at 80% opacity and 90% size, wait 100 ms, then settle over
        // 320 ms.
        this.mAnim_Buttons          = new ViewAnimationInfo(0.8f,1.f,0.9f,1.f,100,320,new DecelerateInterpolator());
        this.mAnim_TextViews        = new ViewAnimationInfo(0.f,1.f,0.7f,1.f, 500, 500, new AccelerateInterpolator());
        // Both of these start invisible at zero scale and grow to full over 1200 ms after a 500 ms
        // delay.
        this.mAnim_AvatarClick      = new ViewAnimationInfo(0.f,1.f,0.f,1.f, 500, 1200, new AccelerateInterpolator());
        this.mAnim_Special          = new ViewAnimationInfo(0.f,1.f,0.f,1.f, 500, 1200, new AccelerateInterpolator());
    }

    //Brand ID
    public int mBrandResourceID;

    //SVG Button Back
    public String mSVGButtonBack;

    //Primary Theme Colour
    public int mThemeColour;
    public int mThemeColourLight;
    public int mThemeColourVLight;
    public int mThemeColourDark;

    public int mThemeColourAlpha;

    /**
     * Pixel widths already multiplied by mScale and chosen by orientation in the constructor.
     */
    public int mMinViewWidth;
    public int mMinViewWidthSmall;
    public int mMinViewWidthTiny;
    public int mMaxViewWidth;

    //Default Margin of View/View groups
    public int mElementMargin;

    //Default Padding of View/View groups
    public int mElementPadding;
    public int mElementPaddingSmall;

    //Sizing for font
    public float mFontSizeTiny;
    public float mFontSizeSmall;
    public float mFontSizeNormal;
    public float mFontSizeLarge;
    public float mFontSizeXLarge;

    //Size of icon view
    public int mIconSize;

    //Default Text Colour
    public int mTextColour;
    public int mTextColourDark;
    public int mTextColourLight;
    public int mTextColourSilver;

    public int mBackgroundWhite;

    /**
     * The display multiplier behind every pixel size above. DatePicker_Dialog also multiplies its
     * calendar size by it.
     */
    public float mScale;
    public Typeface mTypeFace;
    public Typeface mTypeFaceButton;

    //View animation parameters
    public class ViewAnimationInfo
    {
        /**
         * An immutable preset. The amount fields hold end minus start; for buttons, that is about
         * 0.1 for scale and about 0.2 for alpha.
         */
        public ViewAnimationInfo(
                            float alphaFrom, float alphaTo,
                            float scaleFrom, float scaleTo,
                            int startOffset, int duration,
                            Interpolator interpolator)
        {
        mAlphaFrom = alphaFrom; mAlphaTo = alphaTo;
        mScaleFrom = scaleFrom; mScaleTo = scaleTo;

        mStartOffset = startOffset;
        mDuration = duration;
        mInterpolator = interpolator;

        mScaleAmount = (mScaleTo - mScaleFrom);
        mAlphaAmount = (mAlphaTo - mAlphaFrom);
        }

        public final float mAlphaFrom;
        public final float mAlphaTo;
        public final float mScaleFrom;
        public final float mScaleTo;
        public final int mStartOffset;
        public final int mDuration;
        public final Interpolator mInterpolator;
        public final float mScaleAmount;
        public final float mAlphaAmount;
    }

    public ViewAnimationInfo mAnim_Buttons;
    public ViewAnimationInfo mAnim_TextViews;
    public ViewAnimationInfo mAnim_AvatarClick;
    /**
     * Private, unlike the other presets, so in this class it is reached only through
     * animateSpecialView.
     */
    private ViewAnimationInfo mAnim_Special;

    public void animateButtonView(View buttonObject)
    {
        // Setting the start values directly means each call replays from the same state, even if
        // the view is already at full size.
        buttonObject.setAlpha(mAnim_Buttons.mAlphaFrom);
        buttonObject.setScaleX(mAnim_Buttons.mScaleFrom);
        buttonObject.setScaleY(mAnim_Buttons.mScaleFrom);

        // Works on the view's own ViewPropertyAnimator, so duration, delay and interpolator come
        // from the button preset.
        buttonObject.animate().scaleX(mAnim_Buttons.mScaleTo).scaleXBy(mAnim_Buttons.mScaleAmount).scaleY(mAnim_Buttons.mScaleTo).scaleYBy(mAnim_Buttons.mScaleAmount).alpha(mAnim_Buttons.mAlphaTo).alphaBy(mAnim_Buttons.mAlphaAmount)
        .setDuration(mAnim_Buttons.mDuration).setStartDelay(mAnim_Buttons.mStartOffset).setInterpolator(mAnim_Buttons.mInterpolator).start();
    }

    /**
     * Text views fade in from fully transparent and grow from 70% size, over 500 ms after a 500 ms
     * delay.
     */
    public void animateTextView(View textObject)
    {
        textObject.setAlpha(mAnim_TextViews.mAlphaFrom);
        textObject.setScaleX(mAnim_TextViews.mScaleFrom);
        textObject.setScaleY(mAnim_TextViews.mScaleFrom);
        textObject.animate().scaleX(mAnim_TextViews.mScaleTo).scaleXBy(mAnim_TextViews.mScaleAmount).scaleY(mAnim_TextViews.mScaleTo).scaleYBy(mAnim_TextViews.mScaleAmount).alpha(mAnim_TextViews.mAlphaTo).alphaBy(mAnim_TextViews.mAlphaAmount)
        .setDuration(mAnim_TextViews.mDuration).setStartDelay(mAnim_TextViews.mStartOffset).setInterpolator(mAnim_TextViews.mInterpolator).start();
    }

    /**
     * Same steps as animateTextView but with the special preset: from zero alpha and zero scale to
     * full, over 1200 ms after a 500 ms delay.
     */
    public void animateSpecialView(View textObject)
    {
        textObject.setAlpha(mAnim_Special.mAlphaFrom);
        textObject.setScaleX(mAnim_Special.mScaleFrom);
        textObject.setScaleY(mAnim_Special.mScaleFrom);
        textObject.animate().scaleX(mAnim_Special.mScaleTo).scaleXBy(mAnim_Special.mScaleAmount).scaleY(mAnim_Special.mScaleTo).scaleYBy(mAnim_Special.mScaleAmount).alpha(mAnim_Special.mAlphaTo).alphaBy(mAnim_Special.mAlphaAmount)
        .setDuration(mAnim_Special.mDuration).setStartDelay(mAnim_Special.mStartOffset).setInterpolator(mAnim_Special.mInterpolator).start();
    }
}
