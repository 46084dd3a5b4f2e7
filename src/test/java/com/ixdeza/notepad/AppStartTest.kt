/*
 * Launches the main activity and checks its starting state: one untitled tab, search bar hidden,
 * status bar shown at "Ln 1, Col 1", and an Open item in the options menu.
 */
package com.ixdeza.notepad

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun opensWithOneUntitledTabAndTheMainScreen() {
        val activity = launch().get()
        assertNotNull(activity.findViewById<View>(R.id.root_layout))
        assertEquals(1, activity.tabManager.tabCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.search_bar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.status_bar).visibility)
        assertEquals("Ln 1, Col 1", activity.findViewById<TextView>(R.id.status_position).text.toString())
        assertNotNull(activity.optionsMenu.findItem(R.id.action_open))
    }
}
