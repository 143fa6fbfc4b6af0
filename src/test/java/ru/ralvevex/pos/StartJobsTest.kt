/*
 * Runs the venue screen through MainActivity. It covers opening a venue, the embedded web
 * workspace with its link filter, reload and leave dialogs, and the external links. The web tests
 * find the WebView in the view tree and call its client through Robolectric's shadow, using a
 * hand-built request.
 */
package ru.ralvevex.pos

import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.VenueServer

class StartJobsTest : JobTest() {
    /**
     * The app starts on the venue screen.
     */
    @Test fun startsOnTheVenueScreen() {
        see("Ваше заведение").assertIsDisplayed()
    }

    @Test fun opensAVenueToItsSignIn() {
        type(null, "cafe.pos.example")
        // An address the app does not accept shows this hint instead of opening.
        see("Проверьте адрес. Например, cafe.tills.example")
        openVenue(VenueServer.COUNTER)
        see("Кофейня «Первая»")
        see("Стойка", substring = true)
    }


    /**
     * Depth-first through the view tree; returns the first WebView found, or null.
     */
    private fun webView(view: View = app.activity.window.decorView): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    /**
     * A minimal main-frame GET that looks like a tap on a link.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun opensTheWebWorkspaceAndLeavesAfterConfirming() {
        type(null, VenueServer.COUNTER)
        tap("Открыть сайт сервиса")
        see(VenueServer.COUNTER)
        val web = shadowOf(checkNotNull(webView()))
        // The workspace opens at the venue's /login page.
        assertEquals("https://${VenueServer.COUNTER}/login", web.lastLoadedUrl)
        // Pages of the venue open in place; anything else is refused.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView(), link("https://${VenueServer.COUNTER}/orders/")))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView(), link("https://${VenueServer.HALL}/login")))
        // Reload is the button after the host's.
        app.onAllNodes(hasClickAction())[1].performClick()
        assertEquals(1, web.reloadInvocations)
        // Tapping the host asks before leaving; Нет keeps the WebView.
        tap(VenueServer.COUNTER)
        tap("Нет")
        checkNotNull(webView())
        // Back with no history asks too.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        tap("Да")
        see("Ваше заведение")
    }

    @Test fun privacyLinkAndDevices() {
        tap("Политика конфиденциальности")
        val started = shadowOf(app.activity)
        // The privacy link goes out as a view intent with this address.
        assertEquals("https://tills.example/android/privacy/", started.nextStartedActivity.dataString)
        tap("Подключить принтер или смарт-весы")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.nextStartedActivity.action)
        // With no browser to open it, the address shows as text.
        shadowOf(app.activity.application).checkActivities(true)
        tap("Политика конфиденциальности")
        see("Откройте tills.example/android/privacy/ в браузере.")
    }
}
