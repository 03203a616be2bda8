package org.obvibex.keyboard;

import android.content.Context;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Robolectric's SoundPool with its loads and plays taken one at a time: the app loads and plays samples on several
 * threads, as a device's SoundPool allows, and the shadow's own map of samples and list of plays are not safe for that.
 */
@Implements(SoundPool.class)
public class SoundPoolShadow extends ShadowSoundPool {
    @Implementation
    @Override
    protected synchronized int load(Context context, int resId, int priority) {
        return super.load(context, resId, priority);
    }

    @Implementation(minSdk = 34)
    @Override
    protected synchronized int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
        return super._play(soundId, leftVolume, rightVolume, priority, loop, rate, playerIId);
    }
}
