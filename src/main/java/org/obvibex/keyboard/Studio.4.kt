/*
 * Hosts the note editor: each note is a TextView placed on entityLayout, and each note is also a
 * PLAY/STOP event pair held in the player's event list. createEntity converts a start time, length
 * and note into a key channel, a pixel position and a size. It inserts each new event before the
 * first event with a later time, and widens the layout when the timeline grows. restoreEntity
 * first copies a saved event's sound settings into the shared setting fields, then calls
 * createEntity, so those fields carry over to later notes. The popup menus queue their work
 * through pendingActions.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.AutoFitTextView
import app.util.CountryLookup
import app.util.Logger
import app.util.PopupMenu
import app.util.getStringRes
import org.obvibex.keyboardpro.R

// The editor screen: note entities of instrument groups placed on a timeline.
class Studio : Activity() {
  lateinit var entityLayout: RelativeLayout
  lateinit var groupName: TextView
  lateinit var selectedGroup: Group
  private lateinit var multiselectButton: ImageView

  /**
   * Number of ticks spanned by (1 - decayRate) * screenWidth pixels; with screenWidth 1000 and
   * decayRate 0.05, 950 px equal 10000 ticks.
   */
  private var resolution = 10000
  private var screenWidth = 0
  private var screenHeight = 0
  private var dirty = false
  private var maxKey = 50
  /**
   * Subtracted from the rounded note when forming an event channel.
   */
  private var baseOffset = -23
  /**
   * Number of key rows that share the height below baseY.
   */
  private var gridSize = 26
  private var baseY = 0.0
  private var pixelScale = 0.0
  private var decayRate = 0.05
  private var zoom = 1
  // Playback model holding the timeline events.
  private var player = Recorder(this, Keyboard.soundPlayer, 100)

  /**
   * Sound settings copied into every Event built by createEntity; restoreEntity overwrites them
   * from a saved event and leaves them changed afterwards.
   */
  private var volume = 1.0F
  var barWidth = 0
  private var actionCount = 0
  var echoMode = 0
  private var fadeInMode = 0
  private var cutoff = 50
  private var groupLevel2 = 50
  private var attack = 50
  private var fadeInStrength = 50

  private var timeline = UndoHistory()
  private var groups = ArrayList<Group>()

  val pendingActions = ArrayList<Runnable>()

  var dragOffset = 0.0F
  private var startRawX = 0.0F
  private var startRawY = 0.0F
  private var lastClickTime = 0L
  var pendingTime: Long = 0L

  lateinit var playButton: ImageView

  /**
   * Each group row gets a SelectGroupTask, and a final entry runs AddGroupTask; the currently
   * selected row is tinted.
   */
  fun showGroupMenu() {
    groups.indexOf(selectedGroup)
    // Build the group popup as rows containing the group name and both instrument icons of that group.
    val popup = PopupMenu(this, groupName, pendingActions)

    for (group in groups) {
      val row = LinearLayout(this)
      row.gravity = Gravity.CENTER_VERTICAL
      val textView = Keyboard.createSizedTextView(this, "${group.name}  ")
      row.addView(textView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      if (group == selectedGroup) {
        row.setBackgroundColor(Color.argb(100, 255, 255, 255))
      }
      for (instrumentIndex in 0..1) {
        val icon = ImageView(this)
        icon.setImageResource(group.instruments[instrumentIndex].iconResId)
        row.addView(icon, LinearLayout.LayoutParams(Keyboard.percentOfHeight3(9.0), Keyboard.percentOfHeight3(8.0)))
      }
      val captured = group
      popup.addItem(row, SelectGroupTask(this, captured))
    }

    popup.addItem(Keyboard.createSizedTextView(this, getStringRes(R.string.NewGroup)), AddGroupTask(this))
  }

  /**
   * Offers one entry that runs RestoreSelectionTask, and returns true in every case.
   */
  fun showSelectAllMenu(): Boolean {
    val popup = PopupMenu(this, multiselectButton, pendingActions)
    popup.addItem(0, 5, Keyboard.createSizedTextView(this, getStringRes(R.string.SelectAll), 5.0), RestoreSelectionTask(this))
    return true
  }

  /**
   * Without a division code the result is the raw tick count. Otherwise it truncates toward zero
   * to a multiple of unitMs / timeSignature. Example: with code 1 and timeSignature 120 the step
   * is 500, so a raw value of 1234 gives 1000.
   */
  fun pixelsToTicks(pixels: Float, beatDivisionCode: Int): Long {
    val raw = pixels / ((1.0-decayRate) * screenWidth.toDouble()).toFloat() * resolution
    if (beatDivisionCode == 0) return raw.toLong()
    val unitMs = when (beatDivisionCode) {
      1 -> 60000.0
      2 -> 30000.0
      else -> 15000.0
    }
    val secondsEquivalent = player.timeSignature.toDouble()
    val segmentMs = unitMs / secondsEquivalent
    return (raw.toDouble() / segmentMs).toLong().toDouble().let { it * (unitMs / player.timeSignature.toDouble()) }.toLong()
  }

  // Creates the view of a note entity and, if requested, adds its play and stop events to the player.
  fun createEntity(startTime: Long, duration: Long, note: Float, group: Group, addToPlayer: Boolean, undoList: ArrayList<UndoEvent>?): View {
    var duration : Long = duration
    // Keeps every note at least one tick long, so a missing stop event (diff 0) still yields a
    // note.
    if (duration < 1) duration = 1
    val groupNumber = groups.indexOf(group) + 1
    val pixelsPerKey = (screenHeight.toDouble() - baseY) / gridSize.toDouble()
    // The drawn length never falls below the tick span of this many pixels, so very short notes
    // stay visible; it sets the view width at the addView call below.
    val maxWidth = (Math.min(screenWidth/50.0f, pixelsPerKey.toFloat()))
    var minDuration = pixelsToTicks(maxWidth, 0)
    minDuration = if (duration < minDuration) minDuration else duration
    var playLength : Long = duration
    // The sounding length is at least 10 ticks, and the STOP event is placed that far after the
    // start.
    if (playLength < 10) playLength = 10
    var popText = "" + groupNumber
    // Each group gets a block of 1000 channels. Example: group 2 with note 40 and baseOffset -23
    // gives 1000 + 40 + 23 = 1063.
    val channel = 1000*(groupNumber-1)
    popText = if (groupNumber >= 10) "" + groupNumber else popText
    val xPos = channel + Math.round(note).toInt() - baseOffset
    // The event carries the current sound settings.
    val event = org.obvibex.keyboard.Event(SoundThread.JobType.PLAY, xPos, volume, group.instruments[0], group.instruments[1], note, startTime, barWidth, actionCount, echoMode, fadeInMode, 0F, cutoff, groupLevel2, attack, fadeInStrength)
    for (z in 0..player.events.size-1) {
      // An event of the same channel inside the new span shortens the new entity; a stop event there is moved before its start.
      if (player.events[z].time > startTime && player.events[z].time < startTime+playLength && player.events[z].channel == event.channel) {
        if (player.events[z].action == SoundThread.JobType.STOP) {
          val moved = player.events.removeAt(z)
          moved.time = startTime - 1
          var k = 0
          // Searches only the first z events for the slot, so the list size is unchanged and the
          // loop still visits every later index.
          while (k < z && player.events[k].time <= moved.time) k++
          player.events.add(k, moved)
          continue
        }
        // Example: with a start of 1000 and a same-channel event at 1300, both the drawn and the
        // sounding length become 300.
        minDuration = player.events[z].time - startTime
        Logger.log("Shorting event because another event was there: ${player.events[z].action}")
        playLength = minDuration
        break
      }
    }
    dirty = true
    Logger.log("Creating Entity with group $groupNumber at tone $note and length $duration")
    val entityViewportInfo = Keyboard.createTextView2(this, popText)
    entityViewportInfo.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
    var color = Group.palette.colorAt( groupNumber-1 )
    // Notes of unselected groups are drawn with alpha 50 and, further down, are not clickable.
    color = if (group == selectedGroup) color else Color.argb(50, Color.red(color), Color.green(color), Color.blue(color))
    entityViewportInfo.setTag(R.string.ViewType, "E")
    entityViewportInfo.setTag(R.string.ViewValue, groupNumber-1)
    // The position tags store the unzoomed x and the y, while the view's x is multiplied by zoom.
    entityViewportInfo.setTag(R.string.ViewX, timeToPosition(startTime))
    // Rows count down from maxKey - 1 at y 0. Example: with maxKey 50, note 40 sits 9 rows below
    // the top.
    val yPoint = (((maxKey - 1.0f - note)) * pixelsPerKey).toFloat()
    entityViewportInfo.setTag(R.string.ViewY, yPoint)
    entityViewportInfo.setBackgroundColor(color)
    entityViewportInfo.x = timeToPosition(startTime) * zoom
    Logger.log("Dragbuttonx: CreateEntity: X is ${timeToPosition(startTime) * zoom} so ${entityViewportInfo.x}")
    entityViewportInfo.y = yPoint
    entityViewportInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, (0.9 * pixelsPerKey).toFloat())
    entityViewportInfo.setOnClickListener(ToggleSelectListener(this, entityViewportInfo))
    entityViewportInfo.setOnTouchListener(EntityTouchListener(this))

    entityViewportInfo.isClickable = if (group == selectedGroup) true else false

    if (addToPlayer) {
      // The right edge is measured before insertion and again after it, so the layout is widened
      // and the beat bars redrawn only when the edge grows; it is never less than three screen
      // widths.
      val currentRightPosition = (timeToPosition(player.length.toLong()) + 2 * screenWidth).toInt()
      val currentRight = Math.max(currentRightPosition, 3 * screenWidth)
      var inserted = false
      // An event goes before the first event with a strictly later time, so earlier events with an
      // equal time stay ahead of it.
      for (z in 0..player.events.size-1) {
        if (player.events[z].time > startTime) {
          player.events.add(z, event)
          Logger.log("Adding Play event at $z with channel ${event.channel}")
          inserted = true
          break
        }
      }
      if (!inserted) {
        // this event is the last
        player.events.add(event)
        Logger.log("Adding Play event at ${player.events.size} with channel ${groupNumber - 1}")
      }
      // Add end event
      val stopEvent = org.obvibex.keyboard.Event(SoundThread.JobType.STOP, channel+ Math.round(note).toInt() - baseOffset, 1F,
        group.instruments[0], group.instruments[1], note, startTime+playLength,
        barWidth, actionCount, echoMode, fadeInMode, 0F, cutoff, groupLevel2, attack, fadeInStrength )
      Logger.log("Länge ist ${minDuration}ms und $playLength ms")
      inserted = false

      for (z in 0..player.events.size-1) {
        if (player.events[z].time > startTime+playLength) {
          player.events.add(z, stopEvent)
          Logger.log("Adding Stop event at $z with channel ${stopEvent.channel}")
          inserted = true
          break
        }
      }
      if (!inserted) {
        // this event is the last
        player.events.add(stopEvent)
      }
      var newRight = (timeToPosition(player.length.toLong()) + 2 * screenWidth).toInt()
      newRight = Math.max(newRight, 3 * screenWidth)

      if (currentRight < newRight) {
        ensureWidth(newRight)
        createBeatBars(newRight)
      }
    }

    Logger.log("Entity X is oncreate1 ${entityViewportInfo.x}")

    entityLayout.addView(entityViewportInfo, RelativeLayout.LayoutParams(timeToPosition(minDuration).toInt(), pixelsPerKey.toInt()))

    Logger.log("Entity X is oncreate2 ${entityViewportInfo.x}")
    refreshLayout()
    // The undo entry records the clamped requested duration, not any length shortened by a
    // conflicting event.
    undoList?.add(UndoEvent(timeline.updateType, startTime, duration, note, entityViewportInfo, 0))

    return entityViewportInfo
  }

  /**
   * Returns null without side effects when start is null. The span is stop.time - start.time, and
   * plusOrMinus becomes the new start time.
   */
  fun restoreEntity(start: Recorder.Event?, stop: Recorder.Event?, plusOrMinus: Long, offset: Float, group: Group, undoList: ArrayList<UndoEvent>?): View? {
    if (start != null) {
      val diff : Long
      diff = if (stop != null) {
        stop.time - start.time
      } else 0
      barWidth = start.sustain1
      cutoff = start.value1
      actionCount = start.sustain2
      groupLevel2 = start.value2
      echoMode = start.param1
      attack = start.value3
      fadeInMode = start.param2
      fadeInStrength = start.value4
      volume = start.velocity
      return createEntity(plusOrMinus, diff, offset, group, true, undoList)
    }
    return null
  }

  fun addImageButton(imageId: Int, x: Float, y: Float, clickListener: Runnable?, scaleFactor: Float): ImageView {
    var controlsView = findViewById<View>(R.id.StudioLayout) as RelativeLayout
    val imageView = ImageView(this)
    imageView.setImageResource(imageId)
    // When CountryLookup.normalDirection is false the x position is mirrored by negation.
    imageView.x = if (!CountryLookup.normalDirection) -x else x
    imageView.y = y
    imageView.isClickable = true
    if (clickListener != null) imageView.setOnClickListener { clickListener.run() }
    // The height is scaleFactor * pixelScale, and the width keeps the bitmap's aspect ratio.
    // Example: a 200x100 image with pixelScale 50 and scaleFactor 1 is placed at 100x50.
    val imgWidth = (1.0f*BitmapFactory.decodeResource(resources, imageId).width / (BitmapFactory.decodeResource(resources, imageId).height)) * pixelScale
    Logger.log("Width is $imgWidth to $pixelScale")

    controlsView.addView(imageView, (imgWidth*scaleFactor).toInt(), (scaleFactor*pixelScale).toInt())
    return imageView
  }

  fun addLabel(label: String, x: Float, y: Float, width: Int, height: Int): TextView {
    var controlsView = findViewById<View>(R.id.StudioLayout) as RelativeLayout
    val autoFitLabel = AutoFitTextView(this)

    // The text size starts at the full label height in pixels before it is fitted to the width.
    autoFitLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, height.toFloat())
    autoFitLabel.setTextWithWidth(label, width)
    // Only x is scaled by zoom; y is used as given.
    autoFitLabel.x = zoom * x
    autoFitLabel.y = y
    autoFitLabel.gravity = Gravity.CENTER
    controlsView.addView(autoFitLabel, width, height)
    return autoFitLabel
  }

  fun runInBackground(context: Context) {
    // Each call starts a new thread for the preload.
    Thread { Keyboard.preloadHere(context) }.start()
  }
}
