/*
 * Thin static wrapper over the Android 8+ picture-in-picture API that creates parameter builders
 * and asks a PlayerActivity to enter PiP.
 */
package com.bribenex.magayvertv;

import android.app.PictureInPictureParams;
import android.os.Build;

import androidx.annotation.RequiresApi;

/** Pequena camada sobre a API de PiP do Android 8+. */
final class PictureInPictureHelper {
    private PictureInPictureHelper() {}

    static PictureInPictureParams.Builder newBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /** Sem efeito. */
    static void touch() {
    }

    /**
     * Limited to API 26 (O) and above; returns whether the activity entered PiP mode.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    static boolean enterPictureInPicture(PlayerActivity act, PictureInPictureParams params) {
        return act.enterPictureInPictureMode(params);
    }
}
