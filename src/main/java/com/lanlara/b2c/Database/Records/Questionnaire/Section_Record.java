/*
 * Holds one questionnaire section row as plain fields that are filled through setters one at a
 * time. The id, section key, name, instructions and state can be read back, while the claim
 * reference and questionnaire id are only set. Nothing is checked on set, so any field not yet
 * assigned keeps its Java default: 0 for the ints and null for the strings.
 */
package com.lanlara.b2c.Database.Records.Questionnaire;

/**
 * A plain holder for one questionnaire section row.
 */
public class Section_Record
{
    private int     mID;
    private String  mClaimRef;
    private String  mQuestID;
    private String  mSection;
    private String  mSectionName;
    private String  mSectionInstructions;
    private int     mState;

    public int getID()
    {
        return mID;
    }

    public String getSection()
    {
        return mSection;
    }

    public String getSectionName()
    {
        return mSectionName;
    }

    public String getSectionInstructions()
    {
        return mSectionInstructions;
    }

    public int getState()
    {
        return mState;
    }

    public void setID(int id)
    {
        mID = id;
    }

    public void setClaimRef(String claimRef)
    {
        mClaimRef = claimRef;
    }

    public void setQuestID(String questID)
    {
        mQuestID = questID;
    }

    public void setSection(String section)
    {
        mSection = section;
    }

    public void setSectionName(String sectionName)
    {
        mSectionName = sectionName;
    }

    public void setSectionInstructions(String sectionInstructions)
    {
        mSectionInstructions = sectionInstructions;
    }

    public void setState(int state)
    {
        mState = state;
    }
}
