/*
 * Drives a studio screen where entity views of several groups sit in a zoomable layout and touch
 * gestures draw a rubber-band rectangle that picks entities of the current group. A touch goes
 * down, moves and lifts through handleTouch, which sizes the rectangle, rebuilds selectedViews
 * and, on release, either shows the drag and hand buttons near the selection or clears it.
 * highlightGroup switches the active group by recolouring entity views and copying the group's
 * settings into fields. loadSong either loads a named recording or lists saved recordings in a
 * popup, and the remaining setters replace state from outside.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs
import org.obvibex.keyboardpro.R
import app.util.AppUtils
import app.util.CountryLookup
import app.util.Popup
import util.dpToPxInt
import util.getStringRes
import util.widget.ZoomView

class Studio : Activity() {

    lateinit var entityLayout: RelativeLayout
    lateinit var zoomView: ZoomView
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    lateinit var groupName: TextView
    /**
     * Only indices 0 and 1 are read, for the first two instruments of a group.
     */
    lateinit var groupImages: Array<ImageView>
    lateinit var selectedGroup: Group

    lateinit var multiselectLayout: View
    private lateinit var dragButton: ImageView
    private lateinit var handButton: ImageView
    lateinit var backButton: ImageView
    /**
     * Reset before each rebuild so every selected view gets its palette colour back before it
     * leaves the set.
     */
    private var selectedViews = HashSet<View>()
    /**
     * When non-empty, a finished or cancelled selection keeps the hand button visible.
     */
    private var copiedViews = ArrayList<View>()

    private val popupActions = ArrayList<Runnable>()
    private var history = ArrayList<String>()

    private var volume = 1.0f
    private var barWidth = 0
    private var cutoff = 50
    private var actionCount = 0
    private var groupLevel2 = 50
    private var echoMode = 0
    private var attack = 50
    private var fadeInMode = 0
    private var fadeInStrength = 50

    private var groups = ArrayList<Group>()
    private var dirty = false

    private var startRawX: Float = 0.toFloat()
    private var startRawY: Float = 0.toFloat()

    private var dragOffsetX: Float = 0.toFloat()
    private var dragOffsetY: Float = 0.toFloat()
    private var dragOffset2: Float = 0.toFloat()
    /**
     * Becomes true once a move passes the 10dp threshold; only then does lifting the finger keep
     * the selection and show the buttons.
     */
    private var isPlaying: Boolean = false

    fun handleTouch(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startRawX = event.rawX
                startRawY = event.rawY

                // The rectangle starts at the touch point with zero size, so a plain tap shows
                // nothing until a move grows it.
                multiselectLayout.x = event.rawX
                multiselectLayout.y = event.rawY
                multiselectLayout.layoutParams = RelativeLayout.LayoutParams(0, 0)
                multiselectLayout.visibility = View.VISIBLE
            }

            MotionEvent.ACTION_UP -> {
                AppUtils.log("Multiselect: UP!")
                if (selectedViews.size > 0 && isPlaying) {
                    /* Selection finished: show the hand and drag buttons */
                    isPlaying=false
                    handButton.visibility = View.VISIBLE
                    AppUtils.log("Zoom is ${zoomView.zoom} and real ${zoomView.realZoom}")
                    entityLayout.removeView(dragButton)
                    // The button is re-added so its size can be set again: 40dp divided by
                    // realZoom, truncated to Int, keeps its on-screen size steady under zoom; with
                    // realZoom 2 it gets dpToPxInt(20), and with 3 it gets dpToPxInt(13).
                    entityLayout.addView(dragButton, dpToPxInt((40f/zoomView.realZoom).toInt()),dpToPxInt((40f/zoomView.realZoom).toInt()))
                    
                    dragButton.visibility = View.VISIBLE
                    if (CountryLookup.leftToRight)
                        dragButton.x = dragOffsetX+dpToPxInt(5)
                    else {
                        // For right-to-left layouts the offset is measured from the right edge of
                        // the entity layout.
                        dragButton.x = entityLayout.width-dragOffsetX-dpToPxInt(5)
                        AppUtils.log("DoMultiselect: Setting DragButton to ${dragButton.x} because $dragOffsetX" )
                    }
                    dragButton.y = dragOffsetY+dpToPxInt(5)
                    var viewX = dragButton.x
                    // The stored ViewX is taken from the right edge when the layout is mirrored,
                    // so the tag holds the position on that side.
                    if (CountryLookup.mirrored)
                        viewX = entityLayout.width.toFloat()-dragButton.x
                    dragButton.setTag(R.string.ViewX, viewX)
                    dragButton.setTag(R.string.ViewY, dragButton.y)
                    AppUtils.log("Drag-Button: Show!")
                } else {
                    // No completed action going on, so reset the selected views
                    for (copy in selectedViews) {
                        copy.setBackgroundColor(Group.Palette.colorAt(copy.getTag(R.string.ViewValue) as Int))
                    }
                    dragOffsetX = 0f
                    dragOffsetY = 0f
                    selectedViews.clear()
                    dragButton.visibility = View.GONE
                    if (copiedViews.size == 0) // if there are no copied views, then hide the hand button
                        handButton.visibility = View.GONE

                }
                // Runs in both branches, so the rectangle is hidden on every release.
                multiselectLayout.visibility = View.GONE
            }

            MotionEvent.ACTION_MOVE -> {
                var width = event.rawX - startRawX
                var height = event.rawY - startRawY
                // Small jitter under 10dp on both axes is ignored, so a tap does not start a
                // selection.
                if (abs(width) > dpToPxInt(10) || abs(height) > dpToPxInt(10)) {
                    isPlaying = true
                    dragButton.visibility = View.GONE
                    // Normalises the rectangle so x and y are its top-left corner and the sizes
                    // are positive; starting at (100,200) and moving to (60,260) gives x 60, width
                    // 40, y 200, height 60.
                    if (width < 0) {
                        multiselectLayout.x = event.rawX
                        width = -width
                    } else {
                        multiselectLayout.x = startRawX
                    }
                    if (height < 0) {
                        multiselectLayout.y = event.rawY
                        height = -height
                    } else {
                        multiselectLayout.y = startRawY
                    }
                    multiselectLayout.layoutParams = RelativeLayout.LayoutParams(width.toInt(), height.toInt())
                    AppUtils.log("Multiselect: Move to width $width")
                    // The whole selection is rebuilt on every move, so views that leave the
                    // rectangle lose their highlight.
                    for (copy in selectedViews) {
                        copy.setBackgroundColor(Group.Palette.colorAt(copy.getTag(R.string.ViewValue) as Int))
                    }
                    selectedViews.clear()
                    dragOffsetX = 0f
                    dragOffsetY = 0f
                    val grouporder = groups.indexOf(selectedGroup)
                    val e = IntArray(2)
                    // Taken from the height of the first matching entity and used for every
                    // entity, so the vertical test uses half that height as the centre offset.
                    var marginfix = 0
                    // select the entities of the current group whose left edge and vertical centre lie inside the rectangle
                    for (dexter in 0 until entityLayout.childCount) {
                        val dude = entityLayout.getChildAt(dexter)
                        if (dude.getTag(R.string.ViewType) != "E")
                            continue
                        // Only entities whose ViewValue equals the index of the selected group can
                        // be picked; the bounds test is strict, so an edge lying exactly on the
                        // rectangle is left out.
                        if ((dude.getTag(R.string.ViewValue) as Int == grouporder)) {
                            if (marginfix == 0) {
                                marginfix = dude.height
                            }
                            dude.getLocationOnScreen(e)
                            if (e[0] > multiselectLayout.x && e[0] < multiselectLayout.x + width && e[1] + marginfix / 2 > multiselectLayout.y && e[1] + marginfix / 2 < multiselectLayout.y + height)
                                Select(dude)
                        }
                    }
                }
            }
        }
    }

    fun loadSong(filename: String) {
        // A non-empty name skips the list and loads that recording directly.
        if (filename != "") {
            loadRecording(filename)
        } else try {
            history = Keyboard.listRecordings(this)
            val menu = Popup(this@Studio, popupActions, "Select a song to load:", getStringRes(R.string.Cancel))
            // The panel is 40% of screenWidth wide and centred; with a width of 1080 px it is 432
            // px.
            var p = RelativeLayout.LayoutParams((0.4 * screenWidth.toDouble()).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            p.addRule(RelativeLayout.CENTER_IN_PARENT)
            p.setMargins(Keyboard.percentOfHeight(4.0), Keyboard.percentOfHeight(2.0), Keyboard.percentOfHeight(4.0), Keyboard.percentOfHeight(2.0))
            menu.panel.setLayoutParams(p)
            val outerLayout = ScrollView(this)
            val innerlayout = LinearLayout(this) // where the choices go
            innerlayout.setPadding(Keyboard.dpToPx(5f), Keyboard.dpToPx(5f), Keyboard.dpToPx(5f), Keyboard.dpToPx(5f))
            innerlayout.setOrientation(LinearLayout.VERTICAL)
            innerlayout.setBackgroundColor(Color.rgb(160, 160, 160))
            for (file in history) {
                var view = Keyboard.createTextView2(this, file)
                view.setClickable(true)
                // Each row gets its own listener holding the menu, the row and the file name.
                view.setOnClickListener(LoadFileClickListener(menu, view, file))
                innerlayout.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            p = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            p.setMargins(Keyboard.dpToPx(5f), Keyboard.dpToPx(5f), Keyboard.dpToPx(5f), Keyboard.dpToPx(5f))
            outerLayout.addView(innerlayout, p)
            // The scroll area is 60% of screenHeight tall, so a long list scrolls; with 1920 px it
            // is 1152 px.
            menu.messageLayout.addView(outerLayout,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (0.6 * screenHeight.toDouble()).toInt()))
        } catch (e: Exception) {
            AppUtils.log(e)
            Popup(this@Studio, popupActions, "Error loading song: " + e.toString(), "OK")
        }

    }

    fun setSongFiles(files: ArrayList<String>) {
        // Stores the given list itself, not a copy, so later changes by the caller show up here.
        history = files
    }

    fun setSelectedViews(copy: HashSet<View>) {
        // Stores the caller's set itself; a later clear() in handleTouch also empties the caller's
        // set.
        selectedViews = copy
    }

    fun highlightGroup(newgroup: Group) {
        clearSelection()
        // selectedGroup must already be set, since reading an unset lateinit throws; if it is not
        // in groups the index is -1 and only the new group's views change.
        val old = groups.indexOf(selectedGroup)
        val select = groups.indexOf(newgroup)
        groupName.text = newgroup.name
        AppUtils.log("Highlighting: from $old to $select")
        // Walks backwards because bringToFront moves a child to the end of the list; children
        // below the current index keep their positions, so each one is visited once.
        for (dex in entityLayout.childCount - 1 downTo 0) {
            if (entityLayout.getChildAt(dex).getTag(R.string.ViewType) != "E")
                continue
            // The new group wins when old and new are the same group, so its views stay fully
            // coloured and clickable.
            if (entityLayout.getChildAt(dex).getTag(R.string.ViewValue) == select) {
                entityLayout.getChildAt(dex).setBackgroundColor(newgroup.color)
                entityLayout.getChildAt(dex).setClickable(true)
                entityLayout.getChildAt(dex).bringToFront()
            } else if (entityLayout.getChildAt(dex).getTag(R.string.ViewValue) == old) {
                entityLayout.getChildAt(dex).setClickable(false)
                // The old group's views fade to alpha 120 of their colour and stop taking clicks,
                // so only the new group can be tapped.
                entityLayout.getChildAt(dex).setBackgroundColor(Color.argb(120, Color.red(selectedGroup.color), Color.green(selectedGroup.color), Color.blue(selectedGroup.color)))
            }
        }
        // Needs at least two instruments in the new group.
        groupImages[0].setImageBitmap(newgroup.instruments[0].image)
        groupImages[1].setImageBitmap(newgroup.instruments[1].image)
        selectedGroup=newgroup
        // These nine fields mirror the group's settings under different names, such as rotoMode
        // into barWidth.
        volume = newgroup.volume
        barWidth = newgroup.rotoMode
        cutoff = newgroup.rotoStrength
        actionCount = newgroup.vibraMode
        groupLevel2 = newgroup.vibraStrength
        echoMode = newgroup.echoMode
        attack = newgroup.echoStrength
        fadeInMode = newgroup.fadeInMode
        fadeInStrength = newgroup.fadeInStrength
        // Done last so the drag button stays above the entities just brought to the front.
        dragButton.bringToFront()

    }
    fun setLocked(lock: Boolean) {
        // The lock flag is kept in dirty.
        dirty = lock
    }}
