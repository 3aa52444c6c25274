package com.eltelor.cardock.launcher;

import com.eltelor.cardock.R;
import com.eltelor.cardock.settings.Settings;

/**
 * Lets the user pick the music player that MusicAction starts, as NavigateSetActivity does for
 * navigation.
 */
public class MusicSetActivity extends NavigateSetActivity
{
    public MusicSetActivity()
    {
        // Set in the constructor, so the keys and text are in place before onCreate and the result
        // handler read them.
        mKeyPkg = Settings.KEY_MUSIC_COMPONENT_PKG;
        mKeyClass = Settings.KEY_MUSIC_COMPONENT_CLASS;
        mSuccessText = R.string.music_set_success;
    }
}
