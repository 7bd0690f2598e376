/*
 * Base fragment whose key hook leaves every key unhandled unless a subclass overrides it.
 */
package com.melnodex.video.ui.fragment;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

public class BaseFrg extends Fragment {
    /**
     * Returns true when the fragment handled the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
