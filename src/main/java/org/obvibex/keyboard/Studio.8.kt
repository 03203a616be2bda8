/*
 * Builds the studio editing screen each time buildLayout runs, clearing the root layout and
 * placing every view again from the current screen size. One unit, pixelScale, is derived from the
 * screen width and sets the bottom bar's height and the position and size of each button and icon.
 * The four editor layers are detached from any earlier parent and stacked in a new group inside a
 * new ZoomView. Fields hold grid size, resolution and the entity and beat bar layers across
 * rebuilds. keyBackgroundLayout, keyLayout and selectedGroup must be set before the first call.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import util.Presets
import util.dpToPxInt
import util.log
import util.uptime
import util.zoom.ZoomSettings
import util.zoom.ZoomView
import org.obvibex.keyboardpro.R

/**
 * Studio screen with a button bar and a zoomable key, beat and note editor.
 */
class Studio : Activity() {

    private lateinit var handButton: ImageView
    private lateinit var multiselectButton: ImageView
    /**
     * Shares a slot with multiselectButton, and busy decides which of the two is hidden.
     */
    private lateinit var multiselect2: ImageView
    private var lastTime: Long = 0
    private var isReady: Boolean = false
    /**
     * When true, multiselect2 stays visible and multiselectButton is hidden; when false, the
     * reverse.
     */
    private var busy: Boolean = false


    lateinit var playButton: ImageView
    lateinit var backButton: ImageView
    lateinit var addButton: ImageView
    lateinit var deleteButton: ImageView
    lateinit var clearButton: ImageView
    lateinit var pasteButton: ImageView

    lateinit var zoomView: ZoomView
    lateinit var groupLayout: RelativeLayout
    lateinit var keyBackgroundLayout: RelativeLayout
    lateinit var beatBarLayout: RelativeLayout
    lateinit var entityLayout: RelativeLayout
    lateinit var keyLayout: RelativeLayout

    lateinit var groupName: TextView
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    lateinit var groupImages: Array<ImageView>
    lateinit var multiselectLayout: View
    lateinit var selectedGroup: Group
    /**
     * Doubled when an orientation change leaves the screen landscape and halved when it leaves it
     * portrait.
     */
    private var resolution = 10000
    private var maxKey = 50
    private var baseOffset = -23
    private var baseY: Double = 0.0
    /**
     * Rows that fit in the editor's visible height, which sets the row height used for the layer
     * height h.
     */
    private var gridSize = 26
    private var pixelScale: Double = 0.0
    /**
     * pixelScale is screenWidth times this in landscape, for example 1920 * 2/30 = 128 px.
     */
    private var dragFactor = 2.0 / 30
    /**
     * Layers are shifted right by screenWidth times this minus 3, for example 1080 / 20 - 3 = 51
     * px.
     */
    private var decayRate = 1.0 / 20;
    /**
     * Its length widens the scrollable content width.
     */
    private var player = Recorder(this, Keyboard.soundPlayer, 100)
    /**
     * Multiplies x positions, so 1 leaves them unchanged.
     */
    private var zoom: Int = 1

    /**
     * Builds the whole studio layout: the bottom button bar, the group and
     * instrument icons, the undo/redo, settings, multiselect and exit buttons,
     * and the zoomable editor with its key, beat bar and entity layers.
     *
     * @param orientationChanged if true, halves or doubles the grid size and
     * resolution depending on the screen orientation
     */
    fun buildLayout(orientationChanged: Boolean) {

        val startT = uptime()
        val layout = findViewById(R.id.StudioLayout) as RelativeLayout
        // Without clearing, a rebuild would stack a second copy of every button.
        layout.removeAllViews()
        Keyboard.updateScreenSize(this, true, false, false)
        screenWidth = Keyboard.screenWidth
        screenHeight = Keyboard.screenHeight2
        // Integer division: 26 halves to 13 and doubles back to 26, but an odd value such as 13
        // would halve to 6.
        if (orientationChanged) {
            if (screenWidth > screenHeight) {
                gridSize /= 2
                resolution *= 2
            } else {
                gridSize *= 2
                resolution /= 2
            }
        }
        pixelScale = screenWidth * dragFactor
        baseY = screenWidth * dragFactor
        // Portrait doubles the unit and makes the bar two units tall, for example width 1080 gives
        // pixelScale 144 and baseY 288.
        if (screenHeight > screenWidth) {
            pixelScale = screenWidth * dragFactor * 2
            baseY = screenWidth * dragFactor * 2 * 2
        }
        // The button row sits in the bar's lowest unit, 8% of a unit below its top, for example
        // 1080 - 128 + 10.24 = 962.24 in landscape.
        val buttonY = (screenHeight - pixelScale + pixelScale * 0.08f).toFloat()

        val back = LinearLayout(this)
        back.setX(0f * zoom)
        back.setY((screenHeight - baseY).toFloat())
        back.setBackgroundResource(R.drawable.studiobg)
        layout.addView(back, RelativeLayout.LayoutParams(screenWidth, baseY.toInt()))
        playButton = addImageButton(R.drawable.studioplay, (pixelScale * 0.05f).toFloat(), buttonY, PanTask(this))
        backButton = addImageButton(R.drawable.studiosave, (pixelScale * 1.05f).toFloat(), buttonY, ShowMenuTask(this))
        val menuButtonImage = R.drawable.studiorecord
        addImageButton(menuButtonImage, (pixelScale * 2).toFloat(), buttonY, RemixAndExit(this))
        addImageButton(R.drawable.studiogruppe, (pixelScale * 2.95f).toFloat(), buttonY, StudioSyncTask(this))
        groupName = addLabel(selectedGroup.name, (pixelScale * 3f).toFloat(), buttonY, (pixelScale * 1.5).toInt(), (pixelScale * 0.9).toInt())
        // Inverted icon colors with reduced contrast
        val ma = floatArrayOf(-0.8f, 0f, 0f, 0f, 255f, 0f, -0.8f, 0f, 0f, 255f, 0f, 0f, -0.8f, 0f, 255f, 0f, 0f, 0f, 1f, 0f)
        addImageButton(R.drawable.studioempty, (pixelScale * 4.6f).toFloat(), buttonY, StudioSelectFirst(this))
        addImageButton(R.drawable.studioempty, (pixelScale * 5.5f).toFloat(), buttonY, StudioSelectSecond(this))
        // The ImageViews made here are replaced in the loop, and selectedGroup must have at least
        // two instruments.
        groupImages = Array(2, { ImageView(this) })
        for (i in 0..1) {
            groupImages[i] = ImageView(this)
            groupImages[i].setImageBitmap(selectedGroup.instruments[i].bitmap)
            // Each icon sits 0.1 unit right of its StudioSelect button, at 4.7 and 5.6 units.
            groupImages[i].setX(zoom * (pixelScale * 4.7f + i * pixelScale * 0.9f).toFloat())
            groupImages[i].setY((buttonY + pixelScale * 0.08f).toFloat())
            groupImages[i].setColorFilter(ColorMatrixColorFilter(ma))
            layout.addView(groupImages[i], (pixelScale * .7).toInt(), (pixelScale * .7).toInt())
        }
        addImageButton(R.drawable.studioeffects, (pixelScale * 6.55f).toFloat(), buttonY, StudioResetTask(this))
        var y2 = buttonY
        if (screenHeight > screenWidth) {
            // In portrait the right-hand buttons move to the upper row of the two-unit bar.
            y2 = (screenHeight - pixelScale * 1.9).toFloat()
        }
        // addButton and clearButton share the slot five units from the right edge, and
        // deleteButton and pasteButton share the slot four units from it; the first of each pair
        // starts hidden.
        addButton = addImageButton(R.drawable.studioundo, screenWidth.toFloat() - (pixelScale * 5.0).toFloat(), y2, StudioPostTask(this))
        addButton.visibility = View.GONE
        clearButton = addImageButton(R.drawable.studioundo2, screenWidth.toFloat() - (pixelScale * 5.0).toFloat(), y2, StudioLongClickClear())
        deleteButton = addImageButton(R.drawable.studioredo, screenWidth.toFloat() - (pixelScale * 4.0).toFloat(), y2, AcTask(this))
        pasteButton = addImageButton(R.drawable.studioredo2, screenWidth.toFloat() - (pixelScale * 4.0).toFloat(), y2, StudioShiftTask())
        deleteButton.visibility = View.GONE
        addImageButton(R.drawable.studiosettings, screenWidth.toFloat() - (pixelScale * 3.0).toFloat(), y2, SettingsClickTask(this))
        // No listener is passed, because click and long-click listeners are set separately below.
        multiselectButton = addImageButton(R.drawable.studiomultiselect, screenWidth.toFloat() - (pixelScale * 2.0).toFloat(), y2, null)
        multiselect2 = addImageButton(R.drawable.studiomultiselect2, screenWidth.toFloat() - (pixelScale * 2.0).toFloat(), y2, null)
        (if (busy) multiselectButton else multiselect2).visibility = View.GONE
        multiselectButton.setOnClickListener(MultiClickListener(this))
        multiselectButton.setOnLongClickListener(MultiLongClickListener(this))
        multiselect2.setOnClickListener(MultiClickListener2(this))
        multiselect2.setOnLongClickListener(MultiLongClickListener2(this))
        addImageButton(R.drawable.studioexit, screenWidth.toFloat() - (pixelScale * 1.0).toFloat(), y2, StudioBackTask(this))
        // entityLayout is created once, so its touch listener survives rebuilds, and only its
        // children are cleared for rebuildEntities.
        if (::entityLayout.isInitialized)
            entityLayout.removeAllViews()
        else {
            entityLayout = RelativeLayout(this)
            entityLayout.setOnTouchListener(StudioTouchListener(this))
        }
        if (!::beatBarLayout.isInitialized) {
            beatBarLayout = RelativeLayout(this)
        }
        zoomView = ZoomView(this)
        groupLayout = RelativeLayout(this)
        // Content is at least three screens wide, or two screens plus the pixel span of the
        // recording's length if that is wider.
        setContentWidth(Math.max((screenWidth * 2 + timeToPosition(player.length.toLong())).toInt(), 3 * screenWidth))
        // Height for 72 rows, 50 + 23 - 1, for example portrait 1920 x 1080 gives 72 * (1632 / 26)
        // = 4519 px.
        val h = ((maxKey - baseOffset - 1) * ((screenHeight - baseY) / gridSize.toDouble())).toInt()
        // A view can have only one parent, so each reused layer is removed from the old group
        // before it is added to the new one.
        val parent = keyBackgroundLayout.getParent() as ViewGroup?
        parent?.removeView(keyBackgroundLayout)
        // Order sets drawing order, so the key background is at the bottom, then the beat bar and
        // entities, with keys on top.
        groupLayout.addView(keyBackgroundLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
        val parent2 = beatBarLayout.getParent() as ViewGroup?
        parent2?.removeView(beatBarLayout)
        groupLayout.addView(beatBarLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
        beatBarLayout.setX(zoom * (screenWidth * decayRate - 3).toFloat())
        val parent4 = entityLayout.getParent() as ViewGroup?
        parent4?.removeView(entityLayout)
        groupLayout.addView(entityLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
        entityLayout.setX(zoom * (screenWidth * decayRate - 3).toFloat())
        val parent5 = keyLayout.getParent() as ViewGroup?
        parent5?.removeView(keyLayout)
        groupLayout.addView(keyLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
        zoomView.addView(groupLayout)
        zoomView.setScale(1f, 0)
        zoomView.setOffset(0.5f + 400, 0)
        zoomView.setOverPinchable(false)
        zoomView.setOverScrollVertical(false)
        zoomView.setOverScrollHorizontal(false)
        // Posting runs MixerGainTask after the zoom view has been laid out.
        zoomView.post(MixerGainTask(this))
        zoomView.setOnUpdate(ZoomPanUpdater(this))
        ZoomSettings.closeList = Presets.closeList
        // The zoom view fills the height above the bottom bar.
        layout.addView(zoomView, RelativeLayout.LayoutParams(screenWidth, screenHeight - baseY.toInt()))
        // Entities are added only after entityLayout is back in the view tree.
        rebuildEntities()
        // The hand button starts hidden at the layers' x offset, at the top of the screen.
        handButton = addImageButton(R.drawable.studiohand, (decayRate * screenWidth).toFloat(), 0f, StudioRefreshTask(this), 0.8f)
        handButton.visibility = View.GONE
        multiselectLayout = View(this)
        multiselectLayout.setBackgroundColor(Color.argb(100, 200, 200, 255))
        // Translucent 200 dp square, hidden until multiselect needs it.
        layout.addView(multiselectLayout, 200.dpToPxInt(), 200.dpToPxInt())
        multiselectLayout.visibility = View.GONE
        log("Time for graphics: " + (uptime() - startT))
    }

}
