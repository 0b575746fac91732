/*
 * Builds one card per questionnaire section and keeps at most one card expanded at a time. Each
 * card's detail area shows the layout of a matching Quest_SectionManager, with both kept in arrays
 * indexed by list position. Section managers report state changes through a callback, which
 * updates the card's status label and then checks the database for required elements the claim
 * still lacks. The result of that check sets mClaimValid and tells the host which command the logo
 * button should offer. initialize must run before any card is tapped, and saveDetails asks every
 * section manager to persist its answers.
 */
package com.lanlara.b2c.Fragments.Quest.Quest;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Questionnaire.Section_Record;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Quest.Quest.SubManagers.Quest_SectionManager;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;

import java.util.List;

public class Quest_ViewManager
{
    /**
     * Holds the views of one card plus the last state it showed, so validationChanged can skip
     * updates when a reported state has not changed.
     */
    public class SectionViewHolder
    {
        protected int mState;
        protected TextView vSectionsName;
        protected TextView vSectionsStatus;
        protected TextView vSectionInstructions;
        protected View mHeaderLayout;
        protected LinearLayout mContainerDetails;
    }

    /**
     * Both arrays follow the order of the list passed to initialize; each header's tag holds that
     * index.
     */
    private Quest_SectionManager[] mSectionManagers;
    private SectionViewHolder[] mViewHolders;

    private Animation mAnimExpand;

    /**
     * States 0 to 2 index this array directly, and any other state shows the last entry.
     */
    private static final String[] SECTION_STATUS_TEXT = { "Optional", "Required", "Complete", "Status Error" };

    private Context           mContext;
    private ScrollView        mScroller;
    private Db_Connector      dbConnector;
    private Fragment_CallBack mFragmentCallback;

    private LinearLayout mMainLayout;
    /**
     * The detail container of the expanded card; it is meaningful only while mExpandedSectionID is
     * not -1.
     */
    private LinearLayout mExpandedContainer;

    private String mClaimRef;

    /**
     * -1 means no card is expanded; otherwise it holds the list index of the expanded card.
     */
    private int mExpandedSectionID;

    /**
     * Written only by validateClaim, so it stays false until initialize has run its first check.
     */
    private boolean mClaimValid;

    public boolean isClaimValid()
    {
        return mClaimValid;
    }

    public Quest_ViewManager(final Context context, final LinearLayout mainLayout, final ScrollView scroller, final Fragment_CallBack callback, final String claimRef)
    {
        mClaimRef = claimRef;

        dbConnector = new Db_Connector(context);

        mContext = context;
        mMainLayout = mainLayout;
        mScroller = scroller;

        // A single animation is shared by all cards and reset before each start so it replays from
        // the beginning.
        mAnimExpand = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
        mAnimExpand.setDuration(750);
        mAnimExpand.setInterpolator(new DecelerateInterpolator());

        mFragmentCallback = callback;

        mClaimValid = false;
    }

    /**
     * lockConfig is passed to every section manager. Cards and their views are built first, and
     * the managers afterwards in the same order, so index i in both arrays refers to the same
     * section.
     */
    public void initialize(final List<Section_Record> questList, final ThemePack themePack, final boolean lockConfig)
    {
        mExpandedSectionID = -1;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Vertical margins are half the element margin, so two stacked cards end up one full
        // margin apart; with a margin of 16 px each card gets 8 px above and below, giving a 16 px
        // gap.
        viewParams.setMargins(themePack.mElementMargin, themePack.mElementMargin >> 1, themePack.mElementMargin, themePack.mElementMargin >> 1);

        mViewHolders = new SectionViewHolder[questList.size()];

        int nSectionIndex = 0;

        for (final Section_Record sectionRecord : questList)
        {
            LinearLayout elementLayout = (LinearLayout) inflater.inflate(R.layout.fragment_quest_card, mMainLayout, false);
            elementLayout.setLayoutParams(viewParams);

            mViewHolders[nSectionIndex] = new SectionViewHolder();

            mViewHolders[nSectionIndex].vSectionsName = (TextView) elementLayout.findViewById(R.id.txtSectionName);
            mViewHolders[nSectionIndex].vSectionInstructions = (TextView) elementLayout.findViewById(R.id.txtSectionInstructions);

            // The name view is tagged with the section identifier and the status view with the
            // record ID; validationChanged matches the reported section ID against the status tag.
            mViewHolders[nSectionIndex].vSectionsName.setTag(sectionRecord.getSection());
            mViewHolders[nSectionIndex].mHeaderLayout = elementLayout.findViewById(R.id.listItemLayout);
            mViewHolders[nSectionIndex].mContainerDetails = (LinearLayout) elementLayout.findViewById(R.id.listItemDetailsLayout);

            mViewHolders[nSectionIndex].mHeaderLayout.setBackgroundColor(themePack.mThemeColour);

            mViewHolders[nSectionIndex].vSectionsName.setTextSize(TypedValue.COMPLEX_UNIT_PX,themePack.mFontSizeLarge);
            mViewHolders[nSectionIndex].vSectionsName.setTypeface(themePack.mTypeFace);
            mViewHolders[nSectionIndex].vSectionsName.setText(sectionRecord.getSectionName());

            mViewHolders[nSectionIndex].vSectionInstructions.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
            mViewHolders[nSectionIndex].vSectionInstructions.setTypeface(themePack.mTypeFace);
            mViewHolders[nSectionIndex].vSectionInstructions.setText(sectionRecord.getSectionInstructions());
            mViewHolders[nSectionIndex].vSectionInstructions.setTextColor(themePack.mTextColourSilver);

            mViewHolders[nSectionIndex].vSectionsStatus =  ((TextView) elementLayout.findViewById(R.id.txtSectionStatus));
            mViewHolders[nSectionIndex].vSectionsStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX,themePack.mFontSizeNormal);
            mViewHolders[nSectionIndex].vSectionsStatus.setTypeface(themePack.mTypeFace);

            final int nState = sectionRecord.getState();

            if (nState >= 0 && nState <= 2)
                mViewHolders[nSectionIndex].vSectionsStatus.setText(SECTION_STATUS_TEXT[nState]);
            else
                mViewHolders[nSectionIndex].vSectionsStatus.setText(SECTION_STATUS_TEXT[3]);

            mViewHolders[nSectionIndex].mState = nState;

            mViewHolders[nSectionIndex].vSectionsStatus.setBackgroundColor(ThemeManager.getColourForState(sectionRecord.getState()));
            mViewHolders[nSectionIndex].vSectionsStatus.setPadding(themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding);
            mViewHolders[nSectionIndex].vSectionsStatus.setTag(sectionRecord.getID());
            mViewHolders[nSectionIndex].vSectionsName.setPadding(themePack.mElementMargin, themePack.mElementMargin, themePack.mElementPadding, themePack.mElementPadding);
            mViewHolders[nSectionIndex].vSectionInstructions.setPadding(themePack.mElementMargin, 0, themePack.mElementMargin, themePack.mElementMargin);

            mViewHolders[nSectionIndex].mHeaderLayout.setTag(nSectionIndex);
            mViewHolders[nSectionIndex].mHeaderLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    final int nID = (Integer) v.getTag();

                    if (mExpandedSectionID == -1)
                    {
                        // mSectionManagers is filled only after this loop, so this works because
                        // taps can arrive only after initialize has returned.
                        mViewHolders[nID].mContainerDetails.addView(mSectionManagers[nID].getLayout());
                        mExpandedContainer = mViewHolders[nID].mContainerDetails;
                        mExpandedSectionID = nID;
                        mViewHolders[nID].mHeaderLayout.setBackgroundColor(themePack.mThemeColourDark);

                        mAnimExpand.reset();
                        mViewHolders[nID].mContainerDetails.startAnimation(mAnimExpand);
                        mViewHolders[nID].vSectionInstructions.setTextColor(themePack.mTextColourLight);
                        mSectionManagers[nID].playSequence();
                    }
                    else if (mExpandedSectionID == nID)
                    {
                        // Tapping the expanded card collapses it and restores the normal header
                        // and instruction colours.
                        mViewHolders[nID].mHeaderLayout.setBackgroundColor(themePack.mThemeColour);
                        mViewHolders[nID].mContainerDetails.removeAllViews();
                        mViewHolders[nID].vSectionInstructions.setTextColor(themePack.mTextColourSilver);
                        mExpandedSectionID = -1;
                    }
                    else
                    {
                        // Collapsing a section above the tapped one shifts it up, so compensate the scroll position
                        if (mExpandedSectionID < nID)
                            mScroller.scrollBy(0,-mExpandedContainer.getHeight());

                        // For example, if card 1 is expanded with a 600 px container and card 4 is
                        // tapped, the view scrolls up 600 px before card 1 collapses. The old
                        // card's colours are restored and its views removed before the tapped card
                        // is expanded as in the first case.
                        mViewHolders[mExpandedSectionID].mHeaderLayout.setBackgroundColor(themePack.mThemeColour);
                        mViewHolders[mExpandedSectionID].vSectionInstructions.setTextColor(themePack.mTextColourSilver);
                        mExpandedContainer.removeAllViews();

                        mViewHolders[nID].mContainerDetails.addView(mSectionManagers[nID].getLayout());
                        mExpandedContainer = mViewHolders[nID].mContainerDetails;
                        mExpandedSectionID = nID;
                        mViewHolders[nID].mHeaderLayout.setBackgroundColor(themePack.mThemeColourDark);
                        mViewHolders[nID].vSectionInstructions.setTextColor(themePack.mTextColourLight);

                        mAnimExpand.reset();
                        mViewHolders[nID].mContainerDetails.startAnimation(mAnimExpand);
                        mSectionManagers[nID].playSequence();
                    }
                }
            });

            mMainLayout.addView(elementLayout);

            ++nSectionIndex;
        }

        // Created after every card exists, so a validation callback fired during setup can always
        // find all view holders.
        mSectionManagers = new Quest_SectionManager[questList.size()];

        for (int nManagerIndex=0; nManagerIndex < questList.size(); ++nManagerIndex)
        {
            mSectionManagers[nManagerIndex] = new Quest_SectionManager();

            // Every manager shares this class's database connector and receives the claim
            // reference, the section identifier and the lock flag.
            mSectionManagers[nManagerIndex].setupSectionElements(mContext, lockConfig, questList.get(nManagerIndex).getSection(), dbConnector, themePack, new Quest_SectionManager.SectionCallBack()
            {
                @Override
                public void validationChanged(final int nSectionID, final int nState)
                {
                    boolean bStateChanged = false;

                    for (SectionViewHolder viewHolder : mViewHolders)
                    {
                        if ((Integer) viewHolder.vSectionsStatus.getTag() == nSectionID)
                        {
                            if (nState != viewHolder.mState)
                            {
                                viewHolder.mState = nState;

                                if (nState >= 0 && nState <= 2)
                                    viewHolder.vSectionsStatus.setText(SECTION_STATUS_TEXT[nState]);
                                else
                                    viewHolder.vSectionsStatus.setText(SECTION_STATUS_TEXT[3]);

                                viewHolder.vSectionsStatus.setBackgroundColor(ThemeManager.getColourForState(nState));
                                bStateChanged = true;
                            }
                            break;
                        }
                    }

                    if (bStateChanged)
                        validateClaim();
                }
            }, mClaimRef);
        }

        // Sets the logo-button command from the stored answers as soon as the cards are built.
        validateClaim();
    }

    /**
     * The claim is valid only when the required-elements query returns no rows. An invalid claim
     * resets the host's logo button to its default command, a valid one asks for Submit.
     */
    private void validateClaim()
    {
        dbConnector.open();
        final Cursor cursor = dbConnector.getQuest_ElementsRequiredForClaim(mClaimRef);

        // Any remaining required element makes the claim invalid
        if (cursor.moveToFirst())
        {
            mClaimValid = false;
            mFragmentCallback.processNewEvent(Fragment_CallBack.EVENT.LOGO_BUTTON_SET_COMMAND_DEFAULT);
        }
        else
        {
            mClaimValid = true;
            mFragmentCallback.processNewEvent(Fragment_CallBack.EVENT.LOGO_BUTTON_SET_COMMAND_SUBMIT);
        }

        cursor.close();
        dbConnector.close();
    }

    /**
     * mSectionManagers is null until initialize has run, in which case only pause() is called.
     */
    public void saveDetails()
    {
        if (mSectionManagers != null)
            for (Quest_SectionManager sectionManager : mSectionManagers)
                sectionManager.saveSectionDetails();

        pause();
    }

    public void replayAvatarSectionSequence()
    {
        if (mExpandedSectionID < 0)
            return;
    }

    public void pause()
    {

    }
}
