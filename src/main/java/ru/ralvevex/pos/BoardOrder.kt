package ru.ralvevex.pos

/** Заказ на общей доске. */
data class BoardOrder(
  val id: Long,
  val number: Long?,
  val table: String,                  // номер стола
  val total: String,                  // сумма заказа
  val status: String,                 // статус заказа
  val paid: Boolean,                  // заказ оплачен
  val performer: String,              // имя исполнителя
  val items: List<BoardItem>,
  val payMethod: String,              // способ оплаты
  val paymentTiming: String,          // момент оплаты
  val delivery: Boolean,              // на вынос / доставка
  val paymentPending: Boolean,        // платёж ещё в обработке
  val drinksStatus: String,           // статус напитков
  val hasDrinks: Boolean,             // в заказе есть напитки
  val createdAt: String = "",         // время создания заказа
  val payable: String = total,        // к оплате сейчас
  val comment: String = "",           // комментарий к заказу
  val kassaWaiting: Boolean = false,  // платёж ждёт кассу
  val evotorCloud: Boolean = false,   // облачная касса Эвотор
  val evotorReceiptSent: Boolean = false, // чек Эвотором уже выбит
  val evotorRefundedAmount: String? = null, // сумма возврата через Эвотор, если был
  val refundState: String = "",        // состояние возврата
  val refundError: String = "",        // ошибка возврата
  val foodStatus: String = "",          // статус кухни
  val foodServed: Boolean = false,      // кухня уже отметила еду выданной
  val drinksServed: Boolean = false,    // напитки уже отмечены выданными
  val closedAt: String = "",            // время закрытия
  val guest: BonusGuest? = null,        // бонусный гость
  val spent: String = "0",              // потрачено
  val foodStarted: String = "",         // старт/готовность блюд
  val foodReady: String = "",
  val drinksStarted: String = "",       // старт/готовность напитков
  val drinksReady: String = "",
  val customerName: String = "",        // имя клиента
) {
  /** «Стол 3 · №92» или «Заказ №92». */
  val title: String get() = if (table.isBlank()) "Заказ №${number ?: id}" else "Стол $table · №${number ?: id}"

  // Items without a guest count as 0, and an empty order gives 0.
  val lastGuest: Int get() = items.maxOfOrNull { it.guest ?: 0 } ?: 0

  // Empty orders are never ready, because all() on an empty list is true and would otherwise mark
  // them ready.
  val ready: Boolean get() = items.isNotEmpty() && items.all { it.status == "ready" }

  // A sent Evotor receipt blocks edits even while the status is still open, unpaid or awaiting.
  val editable: Boolean
    get() = !paid && !evotorReceiptSent &&
        status in listOf("open", "unpaid", "awaiting")

  /** Заказ не оплачен или ждёт кассу (кроме оплаты «после» и готовых заказов). */
  val awaitsPayment: Boolean get() =
    status == "unpaid" ||
    (status == "awaiting" && kassaWaiting && paymentTiming != "after" && !ready)

  /** Бейдж стадии: «Ждут оплаты | Готовы | Собираем | Новые». */
  val stage: String get() = when {
    // Order matters: an unpaid order shows as awaiting payment even when every item is ready.
    awaitsPayment -> "Ждут оплаты"
    ready -> "Готовы"
    // One item past "new" is enough, so items "new" and "ready" together give "Собираем".
    items.isNotEmpty() && items.any { it.status != "new" } -> "Собираем"
    else -> "Новые"
  }
}
