package ru.ralvevex.pos

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreProvider
import stubs.VenueServer

/** The jobs as a user does them: MainActivity on the replacement server, driven through its screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
abstract class JobTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Before fun stubs() {
        AndroidKeyStoreProvider.install()
        VenueServer.start().reset()
        // The app's one client keeps connections between tests; the server drops them once idle.
        http.connectionPool.evictAll()
    }

    fun see(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        app.waitUntil(20_000) { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return app.onAllNodesWithText(text, substring)[0]
    }

    /** Taps [text] once it is enabled (a request may still be running). */
    fun tap(text: String, substring: Boolean = false) {
        // Dialog buttons have no scrolling parent: they are tapped where they stand.
        first(hasText(text, substring) and isEnabled()).apply { runCatching { performScrollTo() } }.performClick()
        app.waitForIdle()
    }

    /** Types into the text field labelled [field], or into the first one, once it shows. */
    fun type(field: String?, value: String) {
        first(if (field == null) hasSetTextAction() else hasSetTextAction() and hasText(field)).performTextReplacement(value)
        app.waitForIdle()
    }

    fun first(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        app.waitUntil(20_000) { app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return app.onAllNodes(matcher)[0]
    }

    fun openVenue(host: String) {
        type(null, host)
        tap("Открыть $host")
    }

    fun signIn(host: String, user: String, password: String = user + "123") {
        openVenue(host)
        see("Логин")
        type("Логин", user)
        type("Пароль", password)
        tap("Войти")
    }
}
