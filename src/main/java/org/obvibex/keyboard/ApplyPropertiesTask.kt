/*
 * Copies the value in each shared Ref holder into a Studio field when run, so all edited settings
 * take effect at once. The holder names do not match the fields they feed: for example, handMode
 * goes to attack, groupIndex to actionCount and channel to barWidth. The pairing is fixed only by
 * the order of assignments in run.
 */
package org.obvibex.keyboard

import kotlin.jvm.internal.Ref

internal class ApplyPropertiesTask(
    private val studio: Studio,
    private val rate: Ref.FloatRef,
    private val mode: Ref.IntRef,
    private val handMode: Ref.IntRef,
    private val groupIndex: Ref.IntRef,
    private val snapStep: Ref.IntRef,
    private val dragMode: Ref.IntRef,
    private val overlayMode: Ref.IntRef,
    private val channel: Ref.IntRef,
    private val zoomLevel: Ref.IntRef
) :Runnable {
    override fun run() {
        studio.volume = rate.element
        studio.echoMode = mode.element
        studio.attack = handMode.element
        studio.actionCount = groupIndex.element
        studio.groupLevel2 = snapStep.element
        studio.fadeInMode = dragMode.element
        studio.fadeInStrength = overlayMode.element
        studio.barWidth = channel.element
        studio.cutoff = zoomLevel.element
    }
}
