/*
 * Runs sign-in, PIN lock, workplace refresh and main-tablet binding through MainActivity using
 * JobTest's wait-then-act helpers, changing the stub server between steps to force each screen.
 * The last test drives PinVault directly and counts its tries. Every UI step waits for its text,
 * so the order of steps is the order the user sees screens.
 */
package ru.ralvevex.pos

import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.VenueServer

/** Sign-in and session from MainActivity, and the PIN vault's rules. */
class SessionJobsTest : JobTest() {
    /**
     * Fails unless no node shows the text at all.
     */
    private fun absent(text: String) = app.onAllNodesWithText(text).assertCountEquals(0)

    private fun profile(action: String) {
        tap("Профиль")
        tap(action)
    }

    @Test fun signsInWithTheCardsOfRoleAndSite() {
        // The wrong password first, then the right one typed into the same form.
        signIn(VenueServer.COUNTER, "admin", "wrong")
        see("Проверьте логин и пароль.")
        type("Пароль", "admin123")
        tap("Войти")
        listOf("Новый заказ", "Стойка", "Смены").forEach(::see)
        profile("Выйти")
        type("Логин", "cook")
        type("Пароль", "cook123")
        tap("Войти")
        // The cook at the counter site is turned away with the workplace-off message.
        see("Рабочее место выключено. Обратитесь к владельцу заведения.")
        profile("Выйти")
        tap("← Назад")
        // Changed on the stub before the hall site loads, so the cook there sees Кухня but neither
        // Смены nor Новый заказ.
        VenueServer.site(VenueServer.HALL).features.remove("shifts")
        signIn(VenueServer.HALL, "cook")
        see("Кухня")
        absent("Смены")
        absent("Новый заказ")
    }

    @Test fun retryLoadsASiteThatDidNotLoad() {
        // The server is down when the venue is opened; once it is back, Повторить loads the site.
        VenueServer.stop()
        openVenue(VenueServer.COUNTER)
        see("Нет ответа. Проверьте соединение и обновите данные.")
        VenueServer.start()
        tap("Повторить")
        see("Кофейня «Первая»")
    }

    @Test fun pinLocksUnlocksAndChangesEmployee() {
        signIn(VenueServer.COUNTER, "waiter")
        profile("Включить PIN")
        type("PIN · 6 цифр", "123456")
        // A mismatching repeat shows the warning; the matching one lets Включить go through.
        type("Повторите PIN", "654321")
        see("PIN не совпадают")
        type("Повторите PIN", "123456")
        tap("Включить")
        tap("Заблокировать")
        type("PIN · 6 цифр", "000000")
        tap("Разблокировать")
        // One wrong PIN leaves four tries; the right one unlocks.
        see("Неверный PIN. Осталось попыток — 4.")
        type("PIN · 6 цифр", "123456")
        tap("Разблокировать")
        see("Новый заказ")
        profile("Заблокировать")
        tap("Сменить сотрудника")
        see("Логин")
    }

    @Test fun workplaceRefreshClosesTheMenuAndLogsOut() {
        signIn(VenueServer.HALL, "admin")
        tap("Новый заказ")
        see("VIP")
        // Only kitchen and bar remain on the stub. Advancing the Compose clock 15 s is enough for
        // the app to pick this up, as the closed menu then shows.
        VenueServer.site(VenueServer.HALL).workplaces = mutableListOf("kitchen", "bar")
        app.mainClock.advanceTimeBy(15_000)
        see("Профиль")
        absent("Новый заказ")
        profile("Выйти")
        tap("← Назад")
        see("Ваше заведение")
    }

    @Test fun bindsReplacesAndRevokesTheMainTablet() {
        signIn(VenueServer.COUNTER, "admin")
        profile("Кассовое оборудование")
        see("Главный планшет не назначен")
        tap("Назначить главным")
        tap("Подтвердить")
        see("Это главный планшет")
        // A new key on this tablet: the server now knows another one as the main tablet.
        store().deleteEntry("pos.sign.${VenueServer.COUNTER}")
        tap("Проверить сертификаты и заводские данные")
        see("Назначен другой планшет")
        tap("Заменить главный планшет")
        tap("Подтвердить")
        see("Это главный планшет")
        // The replacement shows version 3.
        see("версия 3", substring = true)
        tap("Отозвать привязку")
        tap("Подтвердить")
        see("Главный планшет не назначен")
        tap("Проверить оборудование")
        // The equipment check opens the system Bluetooth settings.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
    }

    @Test fun pinVaultCountsTriesAndWipesOnTheLast() {
        val vault = PinVault(app.activity)
        val host = VenueServer.COUNTER
        vault.save(host, "123456", "refresh")
        // A vault saved for one host says nothing for another.
        assertFalse(vault.available(VenueServer.HALL))
        fun wrong() = assertThrows(Notice::class.java) { vault.read(host, "000000") }.text
        assertEquals("Неверный PIN. Осталось попыток — 4.", wrong())
        // The right PIN gives the secret back and restores all five tries.
        assertEquals("refresh", vault.read(host, "123456"))
        assertEquals(listOf(4, 3, 2, 1).map { "Неверный PIN. Осталось попыток — $it." }, List(4) { wrong() })
        // A wrong PIN on the last try wipes the vault: the password is needed again.
        assertThrows(LoginExpired::class.java) { vault.read(host, "000000") }
        assertFalse(vault.available(host))
    }
}
