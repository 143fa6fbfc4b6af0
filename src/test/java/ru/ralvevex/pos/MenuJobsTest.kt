package ru.ralvevex.pos

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.VenueServer

/** The order menu, the catalog and the guest bonus, from MainActivity on the replacement server. */
class MenuJobsTest : JobTest() {
    @Test fun ordersAtATableAndAddsToTheOrder() {
        signIn(VenueServer.HALL, "waiter")
        tap("Новый заказ")
        tap("4")
        tap("+ Гость")
        type("Поиск по меню", "бор")
        tap("Борщ")
        see("Чеснок").assertIsNotEnabled()
        tap("500 мл")
        tap("Сметана")
        tap("Хлеб")
        tap("Добавить · 400 ₽")
        type("Поиск по меню", "")
        tap("Горячее")
        tap("Паста карбонара")
        see("Добавить · 450 ₽").assertIsNotEnabled()
        tap("Спагетти")
        tap("Добавить · 450 ₽")
        tap("Общий")
        tap("Напитки")
        // One variant and no options: a tap puts the dish straight into the draft.
        tap("Лимонад")
        tap("Лимонад")
        tap("+")
        see("1490 ₽")
        tap("−")
        app.onNodeWithContentDescription("Убрать Паста карбонара").performClick()
        type("Комментарий", "Без лука")
        // The server is out of reach: the request stays saved and the same one is sent again.
        VenueServer.stop()
        tap("Отправить")
        see("Сервер не подтвердил заказ. Повторите ту же отправку.")
        VenueServer.start()
        http.connectionPool.evictAll()
        tap("Повторить отправку")
        see("Заказ №5 создан · 640 ₽")
        tap("Открыть")
        see("500 мл · Сметана · Хлеб")
        see("Без лука")
        tap("Добавить позиции")
        see("Добавление позиций")
        tap("Лимонад")
        tap("Отправить")
        see("Позиции добавлены")
        see("Итого · 760 ₽")
    }

    @Test fun catalogShowsDetailsAndPhotosAndKeepsTheLastCopy() {
        signIn(VenueServer.COUNTER, "cook")
        tap("Сотрудники")
        tap("Капучино")
        see("350 мл")
        see("Безлактозное")
        // Coil keeps what it fetched from the stub in its disk cache, under the SHA-256 of the URL.
        val photo = MessageDigest.getInstance("SHA-256").digest("https://${VenueServer.COUNTER}/media/products/3.png".toByteArray())
        app.waitUntil(20_000) { File(app.activity.cacheDir, "image_cache/${photo.joinToString("") { "%02x".format(it) }}.1").exists() }
        tap("← Назад")
        app.onNodeWithContentDescription("Назад").performClick()
        VenueServer.stop()
        tap("Сотрудники")
        see("Нет связи. Показаны сохранённые данные.")
        see("Паста карбонара", substring = true)
        VenueServer.start()
    }

    @Test fun findsEnrolsAttachesAndSpendsGuestBonus() {
        signIn(VenueServer.COUNTER, "waiter")
        tap("Стойка")
        tap("Бонусы гостя")
        type("Телефон гостя", "8 (912) 345-67-89")
        tap("Найти гостя")
        type("Имя", "Вера")
        type("Дата рождения", "32.01.1990")
        tap("Гость согласен на обработку персональных данных")
        tap("Записать гостя")
        see("Дата рождения в формате ДД.ММ.ГГГГ.")
        type("Дата рождения", "14.02.1990")
        tap("Записать гостя")
        see("Гость привязан к заказу №1")
        assertEquals(LocalDate.of(1990, 2, 14), VenueServer.guest(VenueServer.COUNTER, "+79123456789")?.birth)
        see("Нет доступных бонусов для списания")
        tap("Другой гость")
        type("Телефон гостя", "+7 999 000-00-01")
        tap("Найти гостя")
        tap("Все 500")
        tap("Списать 500 б.")
        see("Уже списано · 500 б.")
        see("130 ₽")
        tap("Готово")
        // A new counter order spends the bonus when it is sent.
        tap("Новый заказ")
        tap("Лимонад")
        tap("Бонусы гостя")
        type("Телефон гостя", "9990000002")
        tap("Найти гостя")
        tap("Все 40")
        tap("Списать")
        see("Заказ №5 создан · 80 ₽")
    }
}
