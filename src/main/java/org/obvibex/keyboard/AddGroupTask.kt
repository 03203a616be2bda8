/*
 * Appends a new group to the studio and highlights it, seeding it with the selected group's first
 * two instruments and the studio's current settings.
 */
package org.obvibex.keyboard

import org.obvibex.keyboardpro.R

internal class AddGroupTask (private val studio: Studio): Runnable {
    override fun run() {
        // The number in the name is size + 1, read before the add, so with 3 groups the new one is
        // called "Group 4". colorAt gets the old size, which is the new group's index.
        studio.groups.add(
            Studio.Group(
                Keyboard.getStringResource(R.string.Group) + " " + (studio.groups.size + 1),
                arrayOf(
                    studio.selectedGroup.instruments.get(0),
                    studio.selectedGroup.instruments.get(1)
                ),
                Studio.Group.colorAt(studio.groups.size),
                studio.volume,
                studio.barWidth,
                studio.getFadeMin(),
                studio.actionCount,
                studio.getPitchMin(),
                studio.getMinPitch(),
                studio.getPitchMax(),
                studio.getMaxPitch(),
                studio.getLengthMax(),
            )
        )
        studio.highlightGroup(studio.groups.last())
    }
}
