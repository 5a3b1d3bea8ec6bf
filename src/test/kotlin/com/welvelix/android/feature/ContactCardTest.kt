/*
 * Opens the about tab's contact links through MainActivity. The first link must start an
 * ACTION_VIEW for its address. Once no activity can handle intents, the third link must show a
 * toast naming its address.
 */
package com.welvelix.android.feature

import android.content.Intent
import com.welvelix.android.R
import com.welvelix.android.testing.ComposeFinder
import com.welvelix.android.testing.FlavorTestRunner
import com.welvelix.android.testing.Launcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 13: a contact link opens its address; with no app for it, a toast names the address. */
@RunWith(FlavorTestRunner::class)
class ContactCardTest {
    @Test
    fun opensLinkOrToastsWhenNoAppCan() {
        val app = Launcher.app
        Launcher.host()
        Launcher.storeGameFolder()
        val activity = Launcher.start().get()
        ComposeFinder.click(ComposeFinder.findText(app.getString(R.string.nav_about))!!)
        // Clicks the index-th "contact_open" text, counting in the order findAll returns them.
        fun open(index: Int) = ComposeFinder.click(ComposeFinder.findAll(app.getString(R.string.contact_open))[index])
        open(0)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://code.example/example-user/example-base", view.dataString)
        // From here on, Robolectric makes startActivity fail when no installed activity resolves
        // the intent, so the next link falls back to the toast.
        shadowOf(app).checkActivities(true)
        open(2)
        assertEquals(app.getString(R.string.contact_no_app_fmt, "https://video.example/@example-channel"), ShadowToast.getTextOfLatestToast())
    }
}
