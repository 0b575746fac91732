package com.lanlara.b2c.Fragments;

/**
 * Presses on the host's logo and avatar, handed on to the fragment shown.
 */
public interface Fragment_ForwardComms
{
    enum EVENT
    {
        LOGO_BUTTON_PRESSED,
        WOMAN_BUTTON_PRESSED
    }

    void processNewEvent(EVENT event);
}
