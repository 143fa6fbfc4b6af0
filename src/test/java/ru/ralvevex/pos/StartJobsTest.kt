package ru.ralvevex.pos

import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test
import stubs.VenueServer

class StartJobsTest : JobTest() {
    @Test fun startsOnTheVenueScreen() {
        see("Ваше заведение").assertIsDisplayed()
    }

    @Test fun opensAVenueToItsSignIn() {
        type(null, "cafe.pos.example")
        see("Проверьте адрес. Например, cafe.tills.example")
        openVenue(VenueServer.COUNTER)
        see("Кофейня «Первая»")
        see("Стойка", substring = true)
    }

    @Test fun signsIn() {
        signIn(VenueServer.COUNTER, "admin")
        see("Стойка")
    }
}
