/*
 * Ends every child animator in four groups of AnimatorSet lists held by Room2.Companion: chart
 * sets, glitter sets and two sparkle lists. Room.onPause posts the shared INSTANCE on its layout
 * with a one-second delay. Animator.end() jumps each animator to its final values and fires its
 * end listeners.
 */
package org.obvibex.keyboard;

import android.animation.Animator;
import android.animation.AnimatorSet;

import java.util.ArrayList;

/**
 * Ends the child animations of the room's animator sets.
 */
final class AnimationFinisher implements Runnable {
    public static final AnimationFinisher INSTANCE = new AnimationFinisher();

    AnimationFinisher() {
    }

    public final void run() {
        // Each list getter is called twice, once for the null test and once for the loop.
        if (Room2.Companion.getChartSets() != null) {
            ArrayList<AnimatorSet> sets = Room2.Companion.getChartSets();
            for (AnimatorSet set : sets) {
                // Only direct children are iterated; a child that is itself an AnimatorSet ends
                // its own children when ended.
                for (Animator animator : set.getChildAnimations()) {
                    animator.end();
                }
            }
        }

        // Glitter sets are ended only while Keyboard reports ads disabled.
        if (!Keyboard.Companion.isAdsEnabled()) {
            ArrayList<AnimatorSet> sets = Room2.Companion.getGlitterSets();
            for (AnimatorSet set : sets) {
                for (Animator animator : set.getChildAnimations()) {
                    animator.end();
                }
            }
        }

        if (Room2.Companion.getSparkleSetsA() != null) {
            ArrayList<AnimatorSet> sets = Room2.Companion.getSparkleSetsA();
            for (AnimatorSet set : sets) {
                for (Animator animator : set.getChildAnimations()) {
                    animator.end();
                }
            }
        }

        if (Room2.Companion.getSparkleSetsB() != null) {
            ArrayList<AnimatorSet> sets = Room2.Companion.getSparkleSetsB();
            for (AnimatorSet set : sets) {
                for (Animator animator : set.getChildAnimations()) {
                    animator.end();
                }
            }
        }
    }
}
