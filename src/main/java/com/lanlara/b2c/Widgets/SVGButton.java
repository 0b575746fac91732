/*
 * A square button view built from stacked SVG assets: an outer SVG image sized to the full square,
 * with a vertical LinearLayout on top that can hold a smaller inner SVG and a text label. Each
 * constructor fixes a command value, which callers read back through getCommand to decide what a
 * tap means. The constructor that takes an inner asset fills the inner layout. The margin
 * constructor leaves mInnerSVG null, so the later inner-asset and animation calls check for null.
 * The label view exists from construction but only appears once addLabel attaches it to the inner
 * layout.
 */
package com.lanlara.b2c.Widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;
import com.lanlara.b2c.Theme.ThemePack;

public class SVGButton extends RelativeLayout {

    /**
     * Commands a button can carry; the button itself only stores and returns the value and acts on
     * none of them.
     */
    public enum MENU_BUTTON_COMMANDS {
        SVG_BUTTON_COMMAND_DUMMY,
        SVG_BUTTON_COMMAND_LOGOUT,
        SVG_BUTTON_COMMAND_MESSAGES,
        SVG_BUTTON_COMMAND_LIVEASSIST,
        SVG_BUTTON_COMMAND_VIRTUALVISIT,
        SVG_BUTTON_COMMAND_HELP,
        SVG_BUTTON_COMMAND_YOURCLAIM,
        SVG_BUTTON_COMMAND_STATUS,
        SVG_BUTTON_COMMAND_FLASH,
        SVG_BUTTON_COMMAND_FLIP,
        SVG_BUTTON_COMMAND_VIDEO,
        SVG_BUTTON_COMMAND_PHOTO,
        SVG_BUTTON_COMMAND_CAPTURE,
        SVG_BUTTON_COMMAND_QUALITY,
        SVG_BUTTON_COMMAND_LIBRARY,
        SVG_BUTTON_COMMAND_REVERSE,
        SVG_BUTTON_COMMAND_SETTINGS,
        SVG_BUTTON_COMMAND_EXIT,
        SVG_BUTTON_COMMAND_SHARE,
        SVG_BUTTON_COMMAND_SPEAK
    }

    /**
     * Fixed per button at construction and returned unchanged by getCommand.
     */
    private final MENU_BUTTON_COMMANDS mCommand;
    private LinearLayout    mInnerLayout;
    /**
     * Stays null for buttons made with the margin constructor, which never calls setInnerAsset.
     */
    private SVGImageView    mInnerSVG;
    private SVGImageView    mOuterSVG;
    /**
     * Created in both constructors but not attached to any layout until addLabel runs.
     */
    private TextView        mLabel;

    public SVGButton(Context context, MENU_BUTTON_COMMANDS command, int size, String svgOuter, String svgInner) {
        super(context);
        mCommand = command;

        mInnerLayout    = new LinearLayout(context);
        mInnerLayout.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        mInnerLayout.setGravity(Gravity.CENTER);
        mInnerLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(size, size);
        layout_params.gravity             = Gravity.CENTER;

        // The outer SVG is added to this RelativeLayout before the inner layout, so the inner
        // layout is drawn over it.
        setOuterAsset(svgOuter, context, layout_params);
        // The inner image takes 70 percent of the square's width; for example, a size of 100 gives
        // an inner width of 70, with the height following the asset through wrap_content and
        // adjustViewBounds.
        setInnerAsset(svgInner, context, (int)(size * 0.7f));

        addView(mInnerLayout);

        mLabel = new TextView(context);
        setGravity(Gravity.CENTER);
        setClipChildren(false);
    }

    public SVGButton(Context context, MENU_BUTTON_COMMANDS command, int size, String svgOuter, int nMargin) {
        super(context);
        mCommand = command;

        mInnerLayout    = new LinearLayout(context);
        mInnerLayout.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        mInnerLayout.setGravity(Gravity.CENTER);
        mInnerLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(size, size);
        layout_params.gravity   = Gravity.CENTER;
        // The same margin is applied on all four sides of the outer SVG, and this variant draws no
        // inner image.
        layout_params.setMargins(nMargin, nMargin, nMargin, nMargin);

        setOuterAsset(svgOuter, context, layout_params);

        addView(mInnerLayout);

        mLabel = new TextView(context);
        setGravity(Gravity.CENTER);
        setClipChildren(false);
    }

    public MENU_BUTTON_COMMANDS getCommand() {
        return mCommand;
    }

    private void setOuterAsset(String svgOuter, Context context, LinearLayout.LayoutParams layout_params) {
        mOuterSVG = new SVGImageView(context);

        mOuterSVG.setImageAsset(svgOuter);
        mOuterSVG.setAdjustViewBounds(true);
        mOuterSVG.setLayoutParams(layout_params);

        addView(mOuterSVG);
    }

    private void setInnerAsset(String svgInner, Context context, int width) {

        mInnerSVG = new SVGImageView(context);

        LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        mInnerSVG.setLayoutParams(layout_params);
        mInnerSVG.setAdjustViewBounds(true);
        mInnerSVG.setImageAsset(svgInner);

        mInnerLayout.addView(mInnerSVG);
    }

    public void addLabel(String text, ThemePack themePack, float fThemeScale) {
        // Text size is set in raw pixels as the theme's normal font size times the given scale;
        // for example, 30 times 1.5 gives 45 px.
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal * fThemeScale);
        mLabel.setTypeface(themePack.mTypeFaceButton);
        mLabel.setTextColor(themePack.mTextColourLight);
        mLabel.setText(text);

        // A top gap of the theme's element margin is added only when the inner layout already
        // holds the inner SVG, so a label on a margin-constructor button gets no padding.
        if(mInnerLayout.getChildCount() > 0) {
            mLabel.setPadding(0, themePack.mElementMargin, 0, 0);
        }
        mLabel.setGravity(Gravity.CENTER);

        mInnerLayout.addView(mLabel);
    }

    public void changeLabel(String text) {
        if(mLabel != null) {
            mLabel.setText(text);
        }
    }

    public void changeLabelTypeface(ThemePack themePack) {
        mLabel.setTypeface(themePack.mTypeFaceButton);
    }

    public void changeOuterAsset(String svgOuter) {
        if(mOuterSVG != null) {
            mOuterSVG.setImageAsset(svgOuter);
        }
    }

    public void changeInnerAsset(String svgInner){
        if(mInnerSVG != null) {
            mInnerSVG.setImageAsset(svgInner);
        }
    }

    /**
     * No null check is needed here because both constructors create mOuterSVG before returning.
     */
    public void startOuterAnimation(Animation animation) {
        mOuterSVG.startAnimation(animation);
    }

    public void stopAnimation() {
        mOuterSVG.clearAnimation();
    }

    public void startInnerAnimation(Animation animation) {
        if(mInnerSVG != null) {
            mInnerSVG.startAnimation(animation);
        }
    }

    public void stopInnerAnimation() {
        if(mInnerSVG != null) {
            mInnerSVG.clearAnimation();
        }
    }

    /**
     * Active restores full opacity on both images, while inactive dims only the inner SVG to half
     * and leaves the outer SVG at full opacity. In both cases the enabled state follows the flag.
     */
    public void setStateActive(boolean bActive) {
        if(bActive) {
            if(mInnerSVG != null) {
                mInnerSVG.setAlpha(1.0f);
            }
            if(mOuterSVG != null) {
                mOuterSVG.setAlpha(1.0f);
            }

        } else {
            if(mInnerSVG != null) {
                mInnerSVG.setAlpha(0.5f);
            }

            if(mOuterSVG != null) {
                mOuterSVG.setAlpha(1.0f);
            }
        }

        setEnabled(bActive);
    }
}
