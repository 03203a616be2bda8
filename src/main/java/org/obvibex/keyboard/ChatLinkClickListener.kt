/*
 * On click, fills a new chart entry with the song id and title, the current artist name, the
 * country code (stored in genre) and the current chat id, then opens the chart panel on it in song
 * mode.
 */
package org.obvibex.keyboard

import android.view.View
import app.util.CountryLookup

internal class ChatLinkClickListener(private val songId: Int, private val title: String) : View.OnClickListener {
    override fun onClick(view: View) {
        val chartEntry = ChartsPanel.ChartEntry()

        chartEntry.songId = songId
        chartEntry.artist = Keyboard.artistName
        chartEntry.title = title
        chartEntry.genre = CountryLookup.getCountryCode(Keyboard.activity)
        chartEntry.chatId = Keyboard.currentChatId.toInt()

        val panel = Room2.chartPanel!!
        panel.chart = chartEntry
        panel.rootLayout = null
        panel.openCharts(false, ChartsPanel.MODE_SONG, true)
    }
}
