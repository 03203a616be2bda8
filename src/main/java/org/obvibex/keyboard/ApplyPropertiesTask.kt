package org.obvibex.keyboard

import kotlin.jvm.internal.Ref

/**
 * Copies the dialog's edited values from the Ref cells onto studio. The cells are read when run()
 * is called, so edits made before then are picked up.
 */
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
        studio.playbackRate = rate.element
        studio.mode = mode.element
        studio.handMode = handMode.element
        studio.groupIndex = groupIndex.element
        studio.snapStep = snapStep.element
        studio.dragMode = dragMode.element
        studio.overlayMode = overlayMode.element
        studio.channel = channel.element
        studio.zoomLevel = zoomLevel.element
    }
}
