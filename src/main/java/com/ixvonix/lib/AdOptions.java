package com.ixvonix.lib;

/**
 * MRAID names shared by the banner views, dialogs and their properties.
 */
public interface AdOptions {

    /** name() goes to the page as the placement type. */
    enum DisplayMode {
        /**
         * Lower-case constants because name() reaches the page as is; renaming one changes what
         * the page sees.
         */
        inline, interstitial
    }

    /** name().toLowerCase() is the MRAID state. */
    enum LoadState {
        Loading, Default, Expanded, Resized, Hidden
    }

    /** Where the close control sits on a resized ad. */
    interface ClosePosition {
        /**
         * Values 0 to 6 run row by row, top-left to bottom-right.
         */
        int TOP_LEFT = 0;
        int TOP_CENTER = 1;
        int TOP_RIGHT = 2;
        int CENTER = 3;
        int BOTTOM_LEFT = 4;
        int BOTTOM_CENTER = 5;
        int BOTTOM_RIGHT = 6;
    }

    enum MraidEvent {
        ready, error, stateChange, viewableChange, sizeChange
    }

    enum MraidFeature {
        sms, tel, calendar, storePicture, inlineVideo
    }
}
