/*
 * Runnable that puts an instrument into one slot of the selected group and then points every event
 * of that group at it. Index 0 writes an event's note1 and any other index writes note2. Samples
 * are loaded right after the slot changes, before the events are rewritten.
 */
package org.obvibex.keyboard

import app.util.AppUtils

internal class InstrumentAssigner(
		private val studio: Studio,
		private val index: Int,
		private val instrument: Instruments.Instrument) : Runnable {

	override fun run() {
		val instruments = studio.selectedGroup.instruments
		instruments[index] = instrument
		studio.highlightGroup(studio.selectedGroup)
		instrument.loadSamples(studio)

		// Reassign the instrument on each note in the currently selected group.
		val gr = studio.groups.indexOf(studio.selectedGroup)
		studio.setLocked(true)
		for (evt in studio.player.events) {
			// Integer division gives the group of an event: channel 2003 gives 2, so that event
			// changes only when the selected group is groups[2].
			if (evt.channel / 1000 == gr) {
				AppUtils.log("Changing instrument for event " + studio.player.events.indexOf(evt))
				if (index == 0) {
					evt.note1 = instrument
				} else {
					evt.note2 = instrument
					}
			} else {
				AppUtils.log("Not changing instrument for event " + studio.player.events.indexOf(evt) + " because channel was " + evt.channel / 1000)
				}
		}
	}

}
