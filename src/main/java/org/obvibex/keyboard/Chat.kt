package org.obvibex.keyboard

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Messenger
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import app.util.AppUtils
import app.util.CountryLookup
import app.util.ImageSelector
import app.util.Popup
import app.util.PopupMenu
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.obvibex.keyboardpro.R

/**
 * The chat screen: public rooms and private conversations with friends, lines with smileys, images,
 * voice messages and song links, and the profile popups. The state shared with the rest of the app
 * lives in the companion [helper]; the work itself is handed to the Chat* tasks, the friend, ignore
 * and subscribe threads and [ChatViewFactory].
 */
class Chat : Activity() {
    /** The send button; it also names the current room and opens the room menu while nothing is typed. */
    var sendButton: Button? = null

    /** Set once the screen is destroyed, so late replies leave it alone. */
    var isClosing = false

    private var lineCount = 50
    private val imageSelector = ImageSelector(false, 800)
    private var recorder: MediaRecorder? = null
    private var voiceFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        current = this
        closeList.clear()
        findViewById<View>(R.id.ChatLayout)!!.keepScreenOn = Keyboard.hapticFeedback
        sendButton = findViewById(R.id.ChatSend)
        findViewById<View>(R.id.ChatSendText)!!.onFocusChangeListener = ChatRefreshTask(this)
        imageSelector.addActionButton(findViewById<View>(R.id.ShareImage)!!, "", Keyboard.getStringResource(R.string.ChatSend), Runnable { sendImage() })
        populateRooms()
        // A notification or the news button asks for the private chat: one conversation when its
        // id is known, the list of conversations otherwise.
        if (privateMode && chatId != 0L) {
            onFriendSelected(Conversation(chatId, chatName ?: "", true, null, 0))
        } else {
            showRoom()
            if (privateMode) updateFriends(null)
        }
        privateMode = false
    }

    override fun onResume() {
        super.onResume()
        Keyboard.appVisible = true
        startNotificationThread(this)
    }

    override fun onPause() {
        super.onPause()
        Keyboard.appVisible = false
    }

    override fun onDestroy() {
        isClosing = true
        if (current == this) current = null
        recorder?.release()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (closeList.size > 0) {
            closeList[closeList.size - 1].run()
        } else
            super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imageSelector.onActivityResult(this, requestCode, resultCode, data, closeList)
        profilePicture.onActivityResult(this, requestCode, resultCode, data, closeList)
    }

    /**
     * Reloads the lines of the current room in the background. [keepPosition] leaves the scroll
     * position as it is; [more] raises the number of lines asked for.
     */
    fun updateChat(keepPosition: Boolean, more: Int) {
        lineCount += more
        runOnUiThread { findViewById<View>(R.id.ChatSongProgress)!!.visibility = View.VISIBLE }
        val room = currentRoom()
        Thread {
            val lines = Keyboard.loadChatLines("chat", lineCount, room, if (room == PRIVATE) "$chatId" else "")
            runOnUiThread { showLines(lines, keepPosition) }
        }.start()
    }

    /** Reply: moderator flag, sync time, then 10 lines per chat line (see [addLine]). */
    private fun showLines(lines: ArrayList<String>, keepPosition: Boolean) {
        findViewById<View>(R.id.ChatSongProgress)!!.visibility = View.GONE
        if (isClosing) return
        if (lines.size < 2) {
            Popup(this, closeList, Keyboard.getStringResource(R.string.ChatNoNetwork), Keyboard.getStringResource(R.string.ChatTryAgain),
                Runnable { updateChat(keepPosition, 0) }, Keyboard.getStringResource(R.string.Cancel), ChatFinishTask(this))
            return
        }
        val content = findViewById<LinearLayout>(R.id.ChatContent)!!
        content.removeAllViews()
        try {
            messageCount = lines[0].toInt()
            syncTime = lines[1].toLong()
            Keyboard.lastSlot = syncTime
            var i = 2
            while (i + 9 < lines.size) {
                addLine(content, lines, i)
                i += 10
            }
        } catch (e: NumberFormatException) {
            AppUtils.log("Chat: Error reading lines: " + e.message)
        }
        if (!keepPosition) {
            val scroll = findViewById<ScrollView>(R.id.ChatScrollView)!!
            scroll.post(ChatScrollToBottomTask(scroll))
        }
    }

    /**
     * One chat line from lines[i]: id, time, sender's chat id, device id and name, their likes,
     * smiley code, kind (text, lesson, song, image or voice), tag (lesson, song id or file name)
     * and text. Lines of ignored users are left out.
     */
    private fun addLine(content: LinearLayout, lines: ArrayList<String>, i: Int) {
        val id = lines[i].toLong()
        val senderId = lines[i + 2].toLong()
        val deviceId = lines[i + 3]
        val name = lines[i + 4]
        val smiley = Smiley.all().firstOrNull { it.code == lines[i + 6].toInt() }
        val kind = lines[i + 7]
        val tag = lines[i + 8]
        val text = lines[i + 9]
        if (ignoredUsers.any { it.deviceId == deviceId || it.timestamp == senderId }) return

        val row = LinearLayout(this)
        content.addView(row)
        if (smiley != null) {
            val image = ImageView(this)
            image.setImageResource(smiley.imageRes)
            row.addView(image, LinearLayout.LayoutParams(Keyboard.dpToPx(24f), Keyboard.dpToPx(24f)))
        }
        val nameView = lineText(lines[i + 1] + " " + name + ":")
        nameView.setTextColor(Achievements.Rank.rankColor(lines[i + 5].toInt(), 0, false))
        nameView.setOnClickListener {
            showProfile(this, closeList, name, -1, "", deviceId, senderId, -1, -1, this, chartsPanel(), chartsPanel(), 0, 0)
        }
        row.addView(nameView)

        if (kind == "image") {
            val image = ImageView(this)
            image.adjustViewBounds = true
            image.setOnClickListener {
                val big = ImageView(this)
                big.setImageDrawable(image.drawable)
                openOverlay().addView(big, centered(RelativeLayout.LayoutParams.MATCH_PARENT))
            }
            image.setOnLongClickListener(ReportClickListener(id))
            row.addView(image, LinearLayout.LayoutParams(Keyboard.dpToPx(150f), Keyboard.dpToPx(150f)))
            ImageSelectorLoaderThread(tag, this, "$cacheDir/", image).start()
            return
        }
        val textView = lineText(when (kind) {
            "lesson" -> Keyboard.getStringResource(R.string.ChatLessonFinished) + " " + tag
            "song" -> "♫ $text"
            "voice" -> Keyboard.getStringResource(R.string.ChatVoiceMessage)
            else -> text
        })
        row.addView(textView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        when (kind) {
            "song" -> textView.setOnClickListener {
                ChatLinkClickListener(tag.toInt(), text).onClick(it)
                startActivity(Intent(this, Room::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
            "voice" -> textView.setOnClickListener(ChatAdClickListener(this, row, textView, tag))
            else -> if (Keyboard.chatDelay == 0) textView.setOnClickListener(ChatLongClickListener(this))
        }
        textView.setOnLongClickListener(ReportClickListener(id))
    }

    /** Offers to report the line [id] (see [ChatReporter]). */
    private inner class ReportClickListener(private val id: Long) : View.OnLongClickListener {
        override fun onLongClick(view: View): Boolean {
            Popup(this@Chat, closeList, Keyboard.getStringResource(R.string.ChatReportLine), "⚠ " + Keyboard.getStringResource(R.string.ChatReport),
                Runnable { runBusy(ChatReporter(id, 1, this@Chat)) }, Keyboard.getStringResource(R.string.Cancel), null)
            return true
        }
    }

    private fun lineText(text: String): TextView {
        val view = TextView(this)
        view.text = text
        view.textSize = 16f
        view.setTextColor(Color.BLACK)
        view.setPadding(Keyboard.dpToPx(3f), Keyboard.dpToPx(2f), Keyboard.dpToPx(3f), Keyboard.dpToPx(2f))
        return view
    }

    private fun zoom() = if (Keyboard.isPortrait(this)) 0.66f else 1.0f

    private fun chartsPanel() = ChartsPanel(this, null, null, closeList, null, null)

    /** Adds a dimmed layer over the screen; a tap on it or back removes it. */
    private fun openOverlay(): RelativeLayout {
        val root = findViewById<RelativeLayout>(R.id.ChatLayout)!!
        val overlay = ChatViewFactory.createOverlay(this)
        val task = ChatRemoveViewTask(root, overlay)
        overlay.setOnClickListener(ChatRunnableClickListener(task))
        closeList.add(task)
        root.addView(overlay)
        return overlay
    }

    private fun centered(size: Int): RelativeLayout.LayoutParams {
        val params = RelativeLayout.LayoutParams(size, size)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        return params
    }

    /** Names the current room on the send button, offers images and voice only in the private chat, and loads it. */
    private fun showRoom() {
        val media = if (currentRoom() == PRIVATE) View.VISIBLE else View.GONE
        sendButton!!.text = "${labels[Keyboard.kount]} ▾"
        findViewById<View>(R.id.ShareImage)!!.visibility = media
        findViewById<View>(R.id.ShareVoice)!!.visibility = media
        updateChat(false, 0)
    }

    private fun selectRoom(index: Int) {
        if (defaultParams[index] == PRIVATE && chatId == 0L) {
            updateFriends(null)
            return
        }
        Keyboard.kount = index
        Keyboard.saveSettings("")
        showRoom()
    }

    /** Sends the typed line; with nothing typed it opens the room menu. */
    fun onSendClicked(view: View) {
        val edit = findViewById<EditText>(R.id.ChatSendText)!!
        val text = edit.text.toString().trim()
        if (text != "") {
            edit.setText("")
            addMessage(currentRoom() == PRIVATE, text, null, null, null)
            return
        }
        val menu = PopupMenu(this, view, closeList)
        for (i in labels.indices) menu.addItem(Keyboard.createTextView(this, labels[i]), Runnable { selectRoom(i) })
    }

    fun onRefreshClicked(view: View) {
        updateChat(false, 0)
    }

    fun onMoreClicked(view: View) {
        updateChat(true, 50)
    }

    fun onProfileClicked(view: View) {
        showProfile(this, closeList, Keyboard.lastSongTitle, -1, CountryLookup.getCountryCode(this), Keyboard.deviceSerial, Keyboard.lastAdTime, -1, -1, this, chartsPanel(), chartsPanel(), 0, 0)
    }

    /** Opens the smileys unlocked so far; the one tapped is sent with the next lines. */
    fun onSmileyClicked(view: View) {
        val row = LinearLayout(this)
        val views = ArrayList<ImageView>()
        for (smiley in Smiley.all()) {
            if (smiley.level > Achievements.currentLevel()) continue
            val image = ImageView(this)
            image.setImageResource(smiley.imageRes)
            image.tag = smiley
            image.setOnClickListener(ChatSmileyClickListener(view as ImageView, views))
            views.add(image)
            row.addView(image, LinearLayout.LayoutParams(Keyboard.dpToPx(50f), Keyboard.dpToPx(50f)))
        }
        openOverlay().addView(row, centered(RelativeLayout.LayoutParams.WRAP_CONTENT))
    }

    /** The first tap records a voice message, the second sends it. */
    fun onVoiceClicked(view: View) {
        val button = view as Button
        val running = recorder
        if (running == null) {
            if (!AppUtils.requestPermission(this, Manifest.permission.RECORD_AUDIO)) return
            val file = File(cacheDir, "voice.mp4")
            val started = MediaRecorder()
            try {
                started.setAudioSource(MediaRecorder.AudioSource.MIC)
                started.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                started.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                started.setOutputFile(file.path)
                started.prepare()
                started.start()
            } catch (e: Exception) {
                started.release()
                AppUtils.log("Voice: cannot record: " + e.message)
                return
            }
            recorder = started
            voiceFile = file
            button.setText(R.string.ChatVoiceStop)
        } else {
            recorder = null
            button.setText(R.string.ChatVoice)
            try {
                running.stop()
                addMessage(true, "", null, voiceFile, null)
            } catch (e: RuntimeException) {
                AppUtils.log("Voice: nothing recorded: " + e.message)
            }
            running.release()
        }
    }

    private fun sendImage() {
        val file = File(cacheDir, "image.jpg")
        FileOutputStream(file).use { imageSelector.userBitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        addMessage(true, "", file, null, null)
    }

    /** Offers the user's own chart songs; the one picked is sent as a link. */
    fun onSongClicked(view: View) {
        Thread {
            val songs = Keyboard.loadChartList("user", 100, "all", "" + Keyboard.lastAdTime)
            runOnUiThread {
                if (songs.size < 12) {
                    Popup(this, closeList, Keyboard.getStringResource(R.string.ChatNoSongs), Keyboard.getStringResource(R.string.OK))
                    return@runOnUiThread
                }
                val menu = PopupMenu(this, view, closeList)
                var i = 0
                while (i + 11 < songs.size) {
                    val id = songs[i]
                    val title = songs[i + 2]
                    menu.addItem(Keyboard.createTextView(this, title), Runnable { addMessage(currentRoom() == PRIVATE, title, null, null, id) })
                    i += 12
                }
            }
        }.start()
    }

    /** Opens the settings panel: keep the screen on, and the ignored users, each of whom can be unignored. */
    fun onSettingsClicked(view: View?) {
        val panel = openPanel()
        val grid = GridLayout(this)
        grid.columnCount = 2
        ChatViewFactory.addAlwaysOnCheckbox(this, grid, zoom())
        panel.addView(grid)
        for (user in ignoredUsers) {
            val row = lineText(user.name + "  ✖ " + Keyboard.getStringResource(R.string.ChatUnignore))
            row.setOnClickListener { UnignoreThread(user.deviceId, user.timestamp, this, this, user.name).start() }
            panel.addView(row)
        }
    }

    /** Reloads the friends and shows them in the panel. */
    fun updateFriends(view: View?) {
        Thread {
            try {
                loadFriends(true)
            } catch (e: IOException) {
                AppUtils.log("Error loading friends: " + e.message)
            } catch (e: NumberFormatException) {
                AppUtils.log("Error reading friends: " + e.message)
            }
        }.start()
    }

    private fun showFriends() {
        val panel = openPanel()
        if (friends.isEmpty()) panel.addView(lineText(Keyboard.getStringResource(R.string.ChatNoFriends)))
        for (conversation in friends) {
            val row = lineText(conversation.name + if (!conversation.isMuted) " (?)" else if (conversation.unread > 0) " (${conversation.unread})" else "")
            row.setOnClickListener {
                if (conversation.isMuted) onFriendSelected(conversation)
                else showProfile(this, closeList, conversation.name, -1, "", "", conversation.id, -1, -1, this, chartsPanel(), chartsPanel(), 0, 0)
            }
            panel.addView(row)
        }
    }

    /** Opens the private chat with a friend. */
    fun onFriendSelected(conversation: Conversation) {
        chatId = conversation.id
        chatName = conversation.name
        populateRooms()
        Keyboard.kount = defaultParams.indexOf(PRIVATE)
        closeList.filterIsInstance<RemoveLayoutRunnable>().forEach { it.run() }
        showRoom()
    }

    /** Shows the panel [layout] over the lines, empty; back closes it. */
    private fun openPanel(): LinearLayout {
        closeList.filterIsInstance<RemoveLayoutRunnable>().forEach { it.run() }
        val panel = findViewById<LinearLayout>(R.id.ChatMainContent)!!
        panel.visibility = View.VISIBLE
        layout = panel
        closeList.add(RemoveLayoutRunnable())
        return panel
    }

    /** Reports the result of sending a line: reload, the server's message, or a way to try again. */
    private fun lineSent(reply: List<String>?, text: String) {
        if (isClosing) return
        if (reply == null && text == "") {
            Popup(this, closeList, Keyboard.getStringResource(R.string.ChatNoNetwork), Keyboard.getStringResource(R.string.OK))
        } else if (reply == null) {
            val content = findViewById<LinearLayout>(R.id.ChatContent)!!
            val failed = lineText("⚠ $text")
            failed.setOnClickListener(RefreshChatClickListener(this, content, failed, text))
            content.addView(failed)
            Popup(this, closeList, Keyboard.getStringResource(R.string.ChatNoNetwork), Keyboard.getStringResource(R.string.ChatTryAgain),
                RefreshChatRunnable(this, content, failed, text), Keyboard.getStringResource(R.string.Cancel), null)
        } else if (reply.toString() == "[1]") {
            updateChat(false, 0)
        } else if (reply.size == 2) {
            Popup(this, closeList, reply[1], Keyboard.getStringResource(R.string.OK))
        } else {
            Popup(this, closeList, "A" + Keyboard.getStringResource(R.string.ErrorServer), Keyboard.getStringResource(R.string.OK))
        }
    }

    /** Chat state shared with the rest of the app (Java: `Chat.helper`). */
    companion object helper {
        const val WORLD = "world"
        const val PRIVATE = "private chat"

        /** The chat screen that is open, if any. */
        private var current: Chat? = null

        /** Set before the screen opens to show the private chat ([chatId], or the conversation list). */
        var privateMode = false

        /** Chat id and name of the friend of the private chat. */
        var chatId = 0L
        var chatName: String? = null

        /** Close actions of the open popups and panels; back runs the last one. */
        val closeList = ArrayList<Runnable>()

        /** The profile popup that is open. */
        var popup: Popup? = null

        /** The enlarged picture over the profile popup. */
        var rootLayout: RelativeLayout? = null

        /** The open panel (friends or settings). */
        var layout: LinearLayout? = null

        /** Room keys sent to the server, and the names shown for them. */
        val defaultParams = ArrayList<String>()
        val labels = ArrayList<String>()

        /** Time of the newest line of the room, as the server last reported it. */
        var syncTime = 0L

        /** 1 when the server reports the user as moderator, who may ban. */
        var messageCount = 0

        /** Id of the newest comment the charts loaded. */
        var lastMessageId = 0L

        var friends = ArrayList<Conversation>()
        val ignoredUsers = ArrayList<DeviceInfo>()

        /** Picks the picture of one's own profile ([ChatViewFactory.addProfileEditor]). */
        val profilePicture = ImageSelector(true, 500)

        /** Conversations with unread lines. */
        var unreadCount = 0

        /** The friends list is loading. */
        var isLoadingHistory = false

        /** A report or subscription request is running. */
        var isBusy = false

        /** The last-line check of [refresh] is running. */
        var runningFlag = false

        val session: ServiceConnection = MessengerConnection()
        var messenger: Messenger? = null
        var isConnected = false
        var workerThread: Thread? = null
        const val pingInterval = 10000L

        /** Key of the room chosen; the private chat only once a friend is chosen. */
        fun currentRoom(): String {
            if (defaultParams.isEmpty()) populateRooms()
            if (Keyboard.kount !in defaultParams.indices || (defaultParams[Keyboard.kount] == PRIVATE && chatId == 0L)) Keyboard.kount = 0
            return defaultParams[Keyboard.kount]
        }

        /** The rooms: the world, the user's country, and the private chat with [chatName]. */
        fun populateRooms() {
            val iso = CountryLookup.getCountryCode(Keyboard.activity)
            defaultParams.clear()
            labels.clear()
            defaultParams.add(WORLD)
            labels.add(Keyboard.getStringResource(R.string.ChatWorld))
            defaultParams.add(iso)
            labels.add(CountryLookup.find(iso).name)
            defaultParams.add(PRIVATE)
            labels.add(if (chatName.isNullOrEmpty()) Keyboard.getStringResource(R.string.ChatPrivate) else chatName!!)
        }

        /** Checks the newest line of the room in the background, then runs [callback]. */
        fun refresh(callback: Runnable) {
            if (runningFlag) return
            runningFlag = true
            Thread(ChatReceiveLastLineTask(callback)).start()
        }

        /** Scrolls to the newest line; called from timer threads. */
        fun refreshLayout(chat: Chat) {
            chat.runOnUiThread(ChatScrollToBottomTask(chat.findViewById<ScrollView>(R.id.ChatScrollView)!!))
        }

        /**
         * Sends a line in the background: text, an image or a voice file (both sent crypted), a
         * song link (tag is the song id) or, with text "-1", a finished lesson (tag).
         */
        fun addMessage(privateChat: Boolean, text: String, image: File?, voice: File?, tag: String?) {
            val room = if (privateChat) PRIVATE else if (currentRoom() == PRIVATE) WORLD else currentRoom()
            val kind = when {
                image != null -> "image"
                voice != null -> "voice"
                tag == null -> "text"
                text == "-1" -> "lesson"
                else -> "song"
            }
            Thread {
                var reply: List<String>? = null
                try {
                    val request = HttpRequest("https://musicapp.example/keyboard/chatsend153326123.php", "UTF-8")
                    request.addHeaderField("User-Agent", "Music Keyboard")
                    request.addFormField("user", Keyboard.deviceSerial)
                    request.addFormField("n", Keyboard.lastSongTitle)
                    request.addFormField("cid", "" + Keyboard.lastAdTime)
                    request.addFormField("pw", AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail))
                    request.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
                    request.addFormField("ver", "278")
                    request.addFormField("ns", "" + Keyboard.subscriptionTime)
                    request.addFormField("room", room)
                    request.addFormField("cid2", "" + if (privateChat) chatId else 0L)
                    request.addFormField("kind", kind)
                    request.addFormField("tag", tag ?: "")
                    request.addFormField("smiley", "" + Smiley.selectedSmiley)
                    request.addFormField("text", text)
                    val media = image ?: voice
                    if (media != null) {
                        val crypted = File(media.path + ".crypt")
                        Keyboard.cryptFile(Keyboard.activity, media.path, crypted.path, Keyboard.fileKey())
                        request.addFilePart("userfile", crypted)
                    }
                    reply = request.finish()
                    Keyboard.chatStat = Keyboard.chatStat + 1
                } catch (e: IOException) {
                    AppUtils.log("Chat: cannot send: " + e.message)
                }
                val chat = current
                chat?.runOnUiThread { chat.lineSent(reply, text) }
            }.start()
        }

        /**
         * Loads the friends and private conversations (5 lines each: chat id, name, 1 when the
         * friendship is confirmed, time of the newest line, unread lines), newest first. With
         * [show] the open chat lists them.
         */
        fun loadFriends(show: Boolean) {
            val request = HttpRequest("https://service.example/keyboard/friendlist153326123.php", "UTF-8")
            request.addHeaderField("User-Agent", "Music Keyboard")
            request.addFormField("user", Keyboard.deviceSerial)
            request.addFormField("cid", "" + Keyboard.lastAdTime)
            request.addFormField("pw", AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail))
            request.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
            request.addFormField("ver", "278")
            isLoadingHistory = true
            val lines = try {
                request.finish()
            } finally {
                isLoadingHistory = false
            }
            val list = ArrayList<Conversation>()
            var i = 0
            while (i + 4 < lines.size) {
                list.add(Conversation(lines[i].toLong(), lines[i + 1], lines[i + 2] == "1", lines[i + 3].toLong(), lines[i + 4].toInt()))
                i += 5
            }
            list.sortWith(TitleComparator)
            friends = list
            unreadCount = list.count { it.unread > 0 }
            val chat = current
            if (show && chat != null) chat.runOnUiThread { if (!chat.isClosing) chat.showFriends() }
        }

        /** Binds the update service, which posts the notifications. */
        fun init(context: Context) {
            if (!isConnected)
                context.applicationContext.bindService(Intent(context, UpdateService::class.java), session, Context.BIND_AUTO_CREATE)
        }

        /** Tells the update service every [pingInterval] that the app is visible (see [NotificationPingRunnable]). */
        fun startNotificationThread(context: Context) {
            if (workerThread != null) return
            init(context)
            val thread = Thread(NotificationPingRunnable(context))
            workerThread = thread
            thread.start()
        }

        /** Shows a user's profile: picture, statistics, friend, ignore, ban and subscribe buttons, and their charts. */
        fun showProfile(context: Context, list: ArrayList<Runnable>, user: String, versionCode: Int, iso: String, deviceId: String, userId: Long,
                        localVersion: Int, n2: Int, chat: Chat?, chart: ChartsPanel, chart2: ChartsPanel, x: Int, y: Int): Popup? {
            val (zoom, portrait, profile) = ChatViewFactory.preparePopup(context, list, chat)
            if (profile == null) return null
            val headline = LinearLayout(context)
            val imageAndStats = ChatViewFactory.createUserHeadline(context, headline, portrait, user)
            val flag = ImageView(context)
            ChatViewFactory.setupCountryFlag(context, flag, headline, iso)
            val friendButton = ChatViewFactory.createFriendButton(context, headline, userId, chat, user, deviceId)
            ChatViewFactory.addSubscribeButton(context, headline, userId, user, versionCode, iso, deviceId, localVersion, n2, chat, chart, chart2, profile)
            val portraitView = ChatViewFactory.createPortraitView(context, imageAndStats, zoom, userId)
            val stats = ChatViewFactory.createStatisticsPanel(context, imageAndStats, zoom, portrait, userId, -1, 0, 0, iso, 0)
            profile.messageLayout.addView(imageAndStats)
            // One's own about-me text is written where the profile shows it.
            val description = if (userId > 0 && userId == Keyboard.lastAdTime) EditText(context) else ChatViewFactory.createTextBubble(context, zoom)
            profile.messageLayout.addView(description)
            if (description is EditText) ChatViewFactory.addProfileEditor(context, list, profile, imageAndStats, description)
            ProfilePictureLoaderThread(context, userId, portraitView, Keyboard.dpToPx(120f).toDouble(), list, R.drawable.noconnection).start()
            ProfileLoaderThread(context, userId, description, null, stats.daysplayedtext, stats.lessonsmasteredview, friendButton, friends, flag,
                stats.likestext, stats.likeslayout, stats.abostext, stats.aboslayout, stats.ranktext).start()
            ChatViewFactory.addFavoritesCharts(context, zoom, userId, versionCode, chart, chart2, profile, user)
            return profile
        }

        /** Shows the chart [category] of a user (query: their chat id) in [layout], with a button for more rows. */
        fun addChartView(layout: LinearLayout, context: Context, userId: Long, versionCode: Int, rows: Int, chart: ChartsPanel, category: Int, query: String) {
            chart.category = category
            chart.chartQuery = if (query == "") "$userId" else query
            chart.maxRows = rows
            chart.chartTable = chart.createTable()
            layout.addView(chart.chartTable)
            val more = Button(context)
            more.text = Keyboard.getStringResource(R.string.ChatMore) + "..."
            more.setOnClickListener(ChatDialogIncrementClickListener(chart, 0, more))
            layout.addView(more)
            chart.loadChart(0, 0, more)
        }

        /** Asks for a friendship unless there is one (see [FriendRequestThread]). */
        fun checkFriendRequest(context: Context, friends: ArrayList<Conversation>, userId: Long, name: String) {
            if (friends.none { it.id == userId && it.isMuted }) FriendRequestThread(userId, name, context, closeList).start()
        }

        fun sendFriendRequest(context: Context, list: ArrayList<Runnable>, userId: Long, name: String, message: String) {
            FriendRequestThread2(userId, name, message, context, list).start()
        }

        fun deleteFriendship(context: Context, list: ArrayList<Runnable>, userId: Long, silent: Boolean, chat: Chat?) {
            FriendDeleteThread(userId, context, silent, list, chat).start()
        }

        /** Ignores a user (see [IgnoreAddThread]). */
        fun sendBanRequest(context: Context, chat: Chat?, userId: Long, deviceId: String, name: String) {
            IgnoreAddThread(deviceId, name, userId, context, chat).start()
        }

        /** The moderator's rules; agreeing opens the ban dialog ([openChat]). */
        fun showBanRules(context: Context, list: ArrayList<Runnable>, reason: String, chat: Chat?, bdv: String, bid: Long, bannedName: String) {
            Popup(context, list, Keyboard.getStringResource(R.string.ChatBanRules), Keyboard.getStringResource(R.string.OK),
                ChatSendLineTask(context, list, reason, chat, bdv, bid, bannedName), Keyboard.getStringResource(R.string.Cancel), null)
        }

        /** The ban dialog: reason, kind and duration; [ChatBanUserTask] sends it. */
        fun openChat(context: Context?, list: ArrayList<Runnable>, reason: String, chat: Chat?, bdv: String, bid: Long, bannedName: String) {
            if (context == null) return
            val text = EditText(context)
            text.setText(reason)
            val kinds = RadioGroup(context)
            val spam = RadioButton(context)
            spam.text = "Spam"
            val insult = RadioButton(context)
            insult.text = "Insult"
            val explicit = RadioButton(context)
            explicit.text = "Explicit"
            kinds.addView(spam)
            kinds.addView(insult)
            kinds.addView(explicit)
            val hours = NumberPicker(context)
            hours.maxValue = 168
            hours.value = 24
            val minutes = NumberPicker(context)
            minutes.maxValue = 59
            val duration = LinearLayout(context)
            duration.addView(hours)
            duration.addView(minutes)
            val dialog = Popup(context, list, "<b>" + Keyboard.getStringResource(R.string.Ban) + " '" + AppUtils.escapeHtml(bannedName) + "'</b>",
                Keyboard.getStringResource(R.string.Ban), ChatBanUserTask(text, context, list, chat, bdv, bid, bannedName, explicit, insult, spam, hours, minutes),
                Keyboard.getStringResource(R.string.Cancel), null)
            dialog.messageLayout.addView(text)
            dialog.messageLayout.addView(kinds)
            dialog.messageLayout.addView(duration)
        }

        /** Reports a user's picture (see [ReportImageTask]). */
        fun startSubscription(userId: Long, activity: Activity) {
            runBusy(ReportImageTask(userId, activity))
        }

        fun subscribe(userId: Long, activity: Activity, list: ArrayList<Runnable>, user: String, versionCode: Int, iso: String, deviceId: String, localVersion: Int,
                      n2: Int, chat: Chat?, chart: ChartsPanel?, chart2: ChartsPanel?, popup: Popup?, image: ImageView?) {
            runBusy(SubscribeTask(userId, chat, activity, popup, list, user, versionCode, iso, deviceId, localVersion, n2, chart, chart2, image))
        }

        fun unsubscribe(userId: Long, activity: Activity, list: ArrayList<Runnable>, user: String, versionCode: Int, iso: String, deviceId: String, localVersion: Int,
                        n2: Int, chat: Chat?, chart: ChartsPanel?, chart2: ChartsPanel?, popup: Popup?, image: ImageView?) {
            runBusy(UnsubscribeRunnable(userId, chat, activity, popup, list, user, versionCode, iso, deviceId, localVersion, n2, chart, chart2, image))
        }

        /** Runs one report or subscription request at a time, in the background. */
        private fun runBusy(task: Runnable) {
            if (isBusy) return
            isBusy = true
            Thread {
                try {
                    task.run()
                } finally {
                    isBusy = false
                }
            }.start()
        }

        /** Resends a line that could not be sent. */
        fun refreshChat(context: Context, layout: LinearLayout, line: TextView, text: String) {
            layout.removeView(line)
            addMessage(currentRoom() == PRIVATE, text, null, null, null)
        }

        /** Downloads a voice message (see [VoiceLoaderThread]). */
        fun showAd(context: Context, layout: LinearLayout, line: TextView, fileName: String) {
            line.setOnClickListener(null)
            VoiceLoaderThread(fileName, context, "${context.cacheDir}/", layout, line).start()
        }

        /** Plays a downloaded voice message; a tap plays it again. */
        fun showVoiceMessage(context: Context, layout: LinearLayout, line: TextView, path: String) {
            val player = MediaPlayer()
            try {
                player.setDataSource(path)
                player.setOnCompletionListener { it.release() }
                player.prepare()
                player.start()
            } catch (e: IOException) {
                player.release()
                AppUtils.log("Voice: cannot play $path: " + e.message)
            }
            line.setOnClickListener { showVoiceMessage(context, layout, line, path) }
        }
    }

    /**
     * A friend or private conversation. [isMuted] is true once both sides confirmed the friendship;
     * [photo] is the time of its newest line, by which the list is ordered.
     */
    class Conversation(val id: Long, val name: String, val isMuted: Boolean, val photo: Long?, val unread: Int)

    /** An ignored user: device id, chat id and name. */
    data class DeviceInfo(val deviceId: String, val timestamp: Long, val name: String)

    /** A smiley that can go with a line; it is unlocked at [level]. */
    class Smiley(val code: Int, val imageRes: Int, val level: Int) {
        companion object {
            /** Code of the smiley sent with the lines; 0 sends none. */
            var selectedSmiley = 0

            private val smileys = listOf(Smiley(1, R.drawable.smiley1, 1), Smiley(2, R.drawable.smiley2, 3),
                Smiley(3, R.drawable.smiley3, 5), Smiley(4, R.drawable.smiley4, 8))

            fun all(): List<Smiley> = smileys
        }
    }
}
