/*
 * Draws the Compose controls that hang off an order on the counter board, and computes two
 * eligibility rules they depend on: how many loyalty points may be redeemed, and whether an order
 * may be pushed to an Evotor till over the local network. Everything reads from the shared
 * AuthState snapshot passed in as session and sends every action to AuthModel. Only menu, dialog
 * and text-field state lives locally, in remember blocks whose keys decide when it resets.
 * CounterExtras sits under an order card and opens BonusDialog for guest lookup, enrollment and
 * redemption. BonusDialog relies on redeemLimit to cap the amount. LanSettings is a separate
 * button and dialog for saving, testing and forgetting the till connection.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

/**
 * An order allows no redemption once it is paid, has a status other than "open" or "unpaid", or
 * already has an Evotor receipt sent. Otherwise the decision passes to the attached guest, with
 * payable converted to BigDecimal, so a non-numeric payable makes the BigDecimal constructor
 * throw.
 */
fun BoardOrder.redeemLimit(site: Site?): Int =
    if (paid || status !in setOf("open", "unpaid") || evotorReceiptSent) 0
    else guest.redeemLimit(site, BigDecimal(payable))

/**
 * The receiver is nullable, so an order without a guest reaches this check and gets 0.
 * `site?.loyalty != true` also covers a null site, which lets the later checks read site directly.
 * Loyalty must be on and redemption allowed, LAN payment must be off, and a non-counter site using
 * the Evotor cloud gets 0.
 */
fun BonusGuest?.redeemLimit(site: Site?, payable: BigDecimal): Int {
    if (
        site?.loyalty != true ||
        !site.redeem ||
        site.lanPayment ||
        (!site.counter && site.evotorCloud) ||
        this == null
    ) return 0

    // A missing or non-numeric balance string yields 0 rather than an error.
    val balance = balance?.toBigDecimalOrNull() ?: return 0
    // The balance is clamped to payable minus one, so at least one unit is always left to pay. It
    // is then floored at zero and capped at Int.MAX_VALUE so that toInt cannot wrap. For example,
    // balance 500 and payable 300 give 299; balance 120.7 and payable 1000 truncate to 120;
    // payable 1 or 0.5 gives 0.
    return balance
        .min(payable.subtract(BigDecimal.ONE))
        .max(BigDecimal.ZERO)
        .min(Int.MAX_VALUE.toBigDecimal())
        .toInt()
}

/**
 * All conditions must hold. Because && binds tighter than ||, the second line reads "counter, or
 * (lanPayment and a non-blank table)". The order must be unpaid, not pending payment, not waiting
 * at the till, not a delivery, and open or unpaid. spent must parse to exactly zero; an unparsable
 * spent gives null and therefore false. Orders with paymentTiming "after" must also be ready.
 */
fun BoardOrder.canSendLan(
    site: Site?,
): Boolean = site?.lan == true &&
        (site.counter || site.lanPayment && !table.isNullOrBlank()) &&
        !site.evotorCloud &&
        !evotorCloud &&
        !paid &&
        !paymentPending &&
        !kassaWaiting &&
        !delivery &&
        status in setOf("open", "unpaid") &&
        spent.toBigDecimalOrNull()?.signum() == 0 &&
        (paymentTiming != "after" || ready)

/**
 * Adds the performer picker, the loyalty guest area, the redeemed-points line and the LAN send
 * button under one order. Nothing is drawn when the session has no site.
 */
@Composable
fun CounterExtras(
    order: BoardOrder,
    session: AuthState,
    model: AuthModel,
    enabled: Boolean,
) {
    // Both flags are keyed on order.id, so a reused slot showing another order starts with the
    // menu and bonus dialog closed.
    var performerMenu by remember(order.id) { mutableStateOf(false) }
    var bonus by remember(order.id) { mutableStateOf(false) }
    val site = session.site ?: return

    // Assigning a performer is offered only before the order is ready and only when there is board
    // staff to choose from.
    val canLoadStaff = !order.ready && session.boardStaff.isNotEmpty()
    // After the order is ready, or with no staff loaded, an existing performer name is still shown
    // read-only.
    val canShowPerformer = canLoadStaff || !order.performer.isNullOrBlank()
    // The guest area needs loyalty on. A paid order shows it only when a guest was attached, since
    // nothing can change after payment.
    val canShowGuest = site.loyalty && (!order.paid || order.guest != null)
    // The whole row is skipped when neither part applies, so no empty padded row is left behind.
    if (canShowPerformer || canShowGuest) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (canShowPerformer) {
                // Weight 1 makes the performer box and the guest button split the row width evenly
                // when both are present.
                Box(
                    Modifier.weight(1f),
                ) {
                    // The editable picker appears when staff can be loaded; otherwise the plain
                    // label is used.
                    if (canLoadStaff) {
                        Surface(
                            onClick = { performerMenu = true },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                            shape = RoundedCornerShape(12.dp),
                            color = panel,
                            border = BorderStroke(1.dp, divider),
                        ) {
                            Row(
                                Modifier
                                    .heightIn(min = 56.dp)
                                    .padding(horizontal = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(7.dp),
                            ) {
                                Icon(
                                    Icons.Outlined.Person,
                                    "Исполнитель",
                                    Modifier.size(21.dp),
                                    tint = muted,
                                )
                                // A blank performer string is treated like a missing one, so the
                                // placeholder "Назначить" appears instead of an empty label.
                                Text(
                                    order.performer?.ifBlank { null } ?: "Назначить",
                                    Modifier.weight(1f),
                                    color = paper,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Medium,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                Icon(
                                    Icons.Default.ArrowDropDown,
                                    null,
                                    Modifier.size(20.dp),
                                    tint = muted,
                                )
                            }
                        }
                        // The menu is anchored inside the same Box as the Surface, so it drops
                        // down under the picker.
                        DropdownMenu(
                            expanded = performerMenu,
                            onDismissRequest = { performerMenu = false },
                        ) {
                            // Each staff entry hands the choice to the model and closes the menu
                            // in the same click.
                            session.boardStaff.forEach { employee ->
                                DropdownMenuItem(
                                    text = { Text(employee.name) },
                                    onClick = {
                                        model.choosePerformer(order, employee)
                                        performerMenu = false
                                    },
                                    enabled = enabled,
                                    modifier = Modifier.heightIn(min = 52.dp),
                                )
                            }
                            // The last entry removes the performer through clearPerformer instead
                            // of choosing an employee.
                            DropdownMenuItem(
                                text = { Text("Не назначен") },
                                onClick = {
                                    model.clearPerformer(order)
                                    performerMenu = false
                                },
                                enabled = enabled,
                            )
                        }
                    } else {
                        // In the read-only branch the performer text is known to be non-blank,
                        // because canShowPerformer was true without canLoadStaff.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Icon(
                                Icons.Outlined.Person,
                                "Исполнитель",
                                Modifier.size(20.dp),
                                tint = muted,
                            )
                            Text(
                                order.performer.orEmpty(),
                                color = muted,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
            if (canShowGuest) {
                // An unpaid order gets an interactive guest button; a paid one only shows who
                // earned points and their balance.
                if (!order.paid) {
                    GuestButton(
                        order.guest,
                        enabled,
                        Modifier.weight(1f),
                    ) {
                        // Search results from an earlier lookup are cleared before the dialog
                        // opens. They are cleared again when it closes, so a later dialog starts
                        // clean.
                        model.clearGuestSearch()
                        bonus = true
                    }
                    // AlertDialog opens in its own window, so composing it inside the Row does not
                    // affect the row layout.
                    if (bonus) BonusDialog(
                        order,
                        session,
                        model,
                        enabled,
                    ) {
                        bonus = false
                        model.clearGuestSearch()
                    }
                } else {
                    // A paid order with no guest draws nothing in this slot.
                    order.guest?.let {
                        Row(
                            Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            GiftIcon(success)
                            Column {
                                Text(it.name, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                Text(
                                    "${points(
                                        it.balance,
                                    )} б.",
                                    color = success,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // The redeemed-points line is hidden for the order whose details view is open
    // (session.detailsId). It is shown only when spent is above zero. Here spent goes straight
    // into the BigDecimal constructor, unlike the lenient parse in canSendLan.
    if (canShowGuest && session.detailsId != order.id && BigDecimal(order.spent).signum() > 0) Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            "Списано бонусов",
            color = muted,
            fontSize = 14.sp
        )
        // The leading minus marks the points as deducted from the bill.
        Text("−${points(order.spent)} б.", color = success, fontWeight = FontWeight.Bold)
    }
    // The send button appears only for orders that pass every canSendLan condition.
    if (order.canSendLan(
            site
        )
    ) {
        // The button stays visible but disabled until a till address has been saved; the hint
        // below explains how to connect one.
        OutlinedButton(
            onClick = { model.sendLan(order) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled && session.lanAddress != null,
        ) {
            Icon(Icons.AutoMirrored.Filled.Send, null)
            Spacer(Modifier.width(8.dp))
            Text("Передать на Эвотор")
        }
        if (session.lanAddress == null) {
            Text(
                "Подключите кассу в меню «Эвотор»",
                color = muted,
            )
        }
    }
}

/**
 * Serves two modes. With an order, points are redeemed against that order's payable. With order
 * null, it works on a draft total that must be supplied, or requireNotNull throws. In that mode
 * the looked-up guest is used directly and close is passed to the model.
 */
@Composable
fun BonusDialog(
    order: BoardOrder?,
    session: AuthState,
    model: AuthModel,
    enabled: Boolean,
    draftTotal: BigDecimal? = null,
    close: () -> Unit,
) {
    // For an order, the total comes from payable; draftTotal is only a fallback.
    val total = order?.payable?.let { BigDecimal(it) } ?: requireNotNull(draftTotal)
    // Points already redeemed on the order; always zero for a draft.
    val resolved = order?.spent?.let { BigDecimal(it) } ?: BigDecimal.ZERO
    // The hall flag is true only for a known site whose counter is false. A null site compares
    // unequal to false, so it gives false.
    val hall = session.site?.counter == false
    var phone by remember { mutableStateOf("") }
    // When the phone cannot be normalised (null), searching and the "not found" state are
    // unavailable.
    val normalized = bonusPhone(phone)
    // A found guest counts only if it was looked up for this order, or for the draft key, and for
    // the phone now typed. Results from other orders or an edited number are ignored.
    val found =
        session.foundGuest?.takeIf { it.first == (order?.id ?: DRAFT_GUEST) && it.second.phone == normalized }?.second
    // The infix `to` binds tighter than ==, so this compares the stored miss against the pair of
    // this order's key and the normalised phone.
    val missing =
        normalized != null && session.missingGuest == (order?.id ?: DRAFT_GUEST) to normalized
    // The enrollment fields reset whenever the normalised phone changes, so data typed for one
    // number is not sent for another.
    var name by remember(normalized) { mutableStateOf("") }
    var birth by remember(normalized) { mutableStateOf("") }
    var consent by remember(normalized) { mutableStateOf(false) }
    // A draft has no order to attach to, so the search result itself becomes the guest. An order
    // only uses the guest already attached on the server side.
    val guest = if (order == null) found else order.guest
    val guestPhone = guest?.phone
    // switching is keyed on the guest's phone. When another guest gets attached, the flag resets
    // and the dialog leaves search mode by itself.
    var switching by remember(guestPhone) { mutableStateOf(false) }
    // The typed amount is cleared when the guest or the total changes, because the old number may
    // no longer fit the new limit.
    var amount by remember(guest, total) { mutableStateOf("") }
    // The order path also applies the paid, status and receipt checks. The draft path checks only
    // the site and the guest against the draft total.
    val max = if (order != null) order.redeemLimit(session.site) else guest.redeemLimit(session.site, total)
    val value = amount.toIntOrNull() ?: 0
    // When max is 0 the range is empty, so no amount is ever valid.
    val valid = (1..max).contains(value)
    // Phone search is shown while no guest is attached or the cashier switches to another one
    val choosing = guest == null || switching
    // Points reduce the shown total only for a valid amount on an attached guest. For example, a
    // total of 1000 with 250 entered and max 299 shows 750; 300 entered, or any amount while
    // searching, leaves 1000.
    val paid = if (!choosing && valid) value else 0
    val balance = total - BigDecimal.valueOf(paid.toLong())
    val field = Modifier.fillMaxWidth()
    val action = field.heightIn(min = 56.dp)
    val shape = RoundedCornerShape(12.dp)
    // Tapping outside is ignored while a request is busy, so the dialog cannot vanish
    // mid-operation.
    AlertDialog(
        onDismissRequest = {
            if (!session.busy) close()
        },
        title = {
            Column {
                Text(
                    "Бонусы гостя",
                    fontFamily = display,
                    fontWeight = FontWeight.Bold,
                    fontSize = 21.sp,
                )
                // A draft has no order title, so the subtitle shows the draft total instead.
                Text(
                    order?.title ?: "Новый заказ · ${rubles(total)}",
                    color = muted,
                    fontSize = 15.sp,
                )
            }
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The phone search replaces the guest summary; the summary shows only when not
                // choosing.
                if (choosing) {
                    OutlinedTextField(
                        phone,
                        {
                            // The raw text is stored. normalized is derived again from it on every
                            // recomposition, so the search and miss checks follow each keystroke.
                            phone = it
                        },
                        field,
                        enabled = !session.busy,
                        singleLine = true,
                        label = { Text("Телефон гостя") },
                        placeholder = { Text("+7") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone,
                        ),
                    )
                    // For an order, a found guest must be attached explicitly. In draft mode a
                    // found guest becomes guest and ends choosing, so this branch is order-only in
                    // practice.
                    if (found != null && order != null) {
                        MemberSummary(found)
                        Button(
                            onClick = { model.attachGuest(order, found.phone) },
                            modifier = action,
                            enabled = enabled,
                            shape = shape,
                        ) { Text("Привязать к заказу") }
                    } else if (missing) {
                        Text(
                            "Гость не найден. Записать в программу?",
                            fontWeight = FontWeight.Bold,
                        )
                        OutlinedTextField(
                            name,
                            { name = it },
                            field,
                            singleLine = true,
                            label = { Text("Имя") },
                        )
                        OutlinedTextField(
                            birth,
                            { birth = it },
                            field,
                            singleLine = true,
                            label = { Text("Дата рождения") },
                            placeholder = { Text("ДД.ММ.ГГГГ") },
                        )
                        Row(
                            action.toggleable(
                                value = consent,
                                role = Role.Checkbox,
                                onValueChange = { consent = it },
                            ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Checkbox(consent, null)
                            Text("Гость согласен на обработку персональных данных")
                        }
                        // Enrollment needs consent and a non-blank name; the birth date is passed
                        // as typed without checks. order?.id is null for a draft.
                        Button(
                            onClick = {
                                normalized?.let { model.enrollGuest(it, name, birth, order?.id) }
                            },
                            modifier = action,
                            enabled = enabled && consent && name.isNotBlank(),
                            shape = shape,
                        ) { Text("Записать гостя") }
                    } else {
                        // Builds a ConfirmGuestAction from the order, model, normalised phone and
                        // hall flag, and invokes it at once. The button stays disabled until the
                        // phone normalises.
                        Button(
                            onClick = {
                                normalized?.let { ConfirmGuestAction(order, model, it, hall)() }
                            },
                            modifier = action,
                            enabled = enabled && normalized != null,
                            shape = shape,
                        ) { Text("Найти гостя") }
                    }
                    // Cancel is offered only when switching away from an attached guest, and it
                    // returns to that guest's summary.
                    if (switching) TextButton(onClick = { switching = false }) {
                        Text("Отмена")
                    }
                } else if (guest != null) {
                    MemberSummary(guest)
                    // The guest can be swapped only while nothing has been redeemed on the order;
                    // after that the redeemed amount is shown instead.
                    if (resolved.signum() == 0) {
                        // Clearing search state, phone and amount together keeps old values from
                        // the previous guest out of the new search.
                        TextButton(
                            onClick = {
                                model.clearGuestSearch()
                                phone = ""
                                amount = ""
                                switching = true
                            },
                            enabled = enabled,
                        ) { Text("Другой гость") }
                    } else {
                        // stripTrailingZeros turns, for example, 150.00 into "150" and 1E+2 back
                        // into "100".
                        Text(
                            "Уже списано · ${resolved.stripTrailingZeros().toPlainString()} б.",
                            color = success,
                        )
                    }
                    // The amount input appears only when at least one point can be redeemed.
                    if (max > 0) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            OutlinedTextField(
                                amount,
                                { amount = it.filter(Char::isDigit) },
                                Modifier.weight(1f),
                                singleLine = true,
                                label = { Text("Списать бонусы") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                isError = value > max,
                            )
                            // Fills in the full limit, which is always a valid amount when this
                            // row is shown.
                            OutlinedButton(
                                onClick = { amount = max.toString() },
                                modifier = Modifier.heightIn(min = 56.dp),
                                enabled = enabled,
                                shape = shape,
                            ) { Text("Все $max") }
                        }
                        // The error text repeats the same value > max condition that marks the
                        // field as an error.
                        if (value > max) Text("Можно списать до $max б.", color = stop)
                    } else {
                        // The reason is chosen in priority order: LAN payment first, then
                        // redemption turned off, otherwise a generic message. The generic case
                        // covers zero balance or an order that no longer qualifies.
                        Text(
                            if (session.site?.lanPayment == true) "Эвотор по Wi-Fi не поддерживает списание бонусов."
                            else if (session.site?.redeem == false) "Доступно только накопление"
                            else "Нет доступных бонусов для списания",
                            color = muted,
                        )
                    }
                }
                HorizontalDivider(color = divider)
                Row(
                    field,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label changes to "what remains" only when the shown sum already has
                    // valid points taken off.
                    Text(if (valid && !choosing) "Останется к оплате" else "К оплате")
                    Text(
                        rubles(balance),
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Errors from the model appear inside the dialog, which stays open after a failed
                // action.
                session.notice?.let { Text(it, color = stop) }
            }
        },
        confirmButton = {
            if (order == null && guest != null) {
                // A draft can be confirmed with the amount blank or "0", which calls spend with 0
                // and so keeps the guest without redeeming. Any other amount must be valid.
                Button(
                    onClick = {
                        model.spend(
                            guest,
                            value,
                            close
                        )
                    },
                    modifier = Modifier.heightIn(min = 56.dp),
                    enabled = enabled && (amount.isBlank() || valid || amount == "0"),
                    shape = shape,
                ) { Text("Списать") }
            } else if (order != null && !choosing && value > 0) {
                // The order redeem button appears only once a positive amount is typed, and it is
                // enabled only while that amount is within the limit.
                Button(
                    onClick = {
                        model.spendOrder(
                            order,
                            value,
                        )
                    },
                    modifier = Modifier.heightIn(min = 54.dp),
                    enabled = enabled && valid,
                    shape = shape,
                ) { Text("Списать $value б.") }
            } else if (!choosing) {
                // Otherwise a plain close button is shown, labelled "Готово" once points were
                // redeemed. The Cancel text button appears only for a draft, while choosing, or
                // with an amount typed.
                Button(
                    onClick = close,
                    modifier = Modifier.heightIn(min = 54.dp),
                    enabled = !session.busy,
                    shape = shape,
                ) { Text(if (resolved.signum() > 0) "Готово" else "Закрыть") }
            }
        },
        dismissButton = {
            if (order == null || choosing || value > 0) TextButton(
                onClick = close,
                enabled = !session.busy
            ) { Text("Отмена") }
        },
    )
}

/**
 * Shows an "Эвотор" text button. While open, it shows a dialog to save a till address, connection
 * code and tax option, to test or forget the saved till, and to read the related notices.
 */
@Composable
fun LanSettings(
    session: AuthState,
    model: AuthModel
) {
    var open by remember { mutableStateOf(false) }
    TextButton(
        onClick = { open = true },
    ) {
        Text("Эвотор")
    }
    // Returning before the remember calls means the dialog state exists only while open. Each
    // opening therefore starts again from the saved address and tax in the session.
    if (!open) return
    var address by remember {
        mutableStateOf(
            session.lanAddress.orEmpty()
        )
    }
    // The code is keyed on the saved address, so it is wiped after a save or forget changes
    // lanAddress.
    var code by remember(
        session.lanAddress,
    ) { mutableStateOf("") }
    var tax by remember {
        mutableStateOf(
            session.lanTax.orEmpty()
        )
    }

    // Saving does not close the dialog. The result appears through lanNotice or notice, and the
    // saved-till block appears once lanAddress is set.
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            Button(
                onClick = {
                    model.saveLan(
                        address,
                        code,
                        tax
                    )
                },
                enabled = !session.busy &&
                        session.boardFresh &&
                        code.length == 6 &&
                        tax in taxes &&
                        address.isNotBlank(),
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = { open = false }) { Text("Отмена") } },
        title = { Text("Подключить кассу") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Используйте доверенную сеть. Откройте Падачу на кассе и введите адрес и код с её экрана.")
                session.lanAddress?.let {
                    // The saved tax key is shown through its label from taxes.
                    Text("Сохранена касса $it · ${taxes[session.lanTax]}", color = success)
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Testing and forgetting, like saving, need a fresh board and no request
                        // in flight.
                        TextButton(
                            onClick = { model.testLan() },
                            enabled = !session.busy && session.boardFresh,
                        ) {
                            Icon(
                                Icons.Default.Refresh,
                                "Проверить соединение",
                            )
                            Spacer(Modifier.width(2.dp))
                            Text("Проверить")
                        }
                        TextButton(
                            onClick = { model.forgetLan() },
                            enabled = !session.busy && session.boardFresh,
                        ) {
                            Icon(
                                Icons.Default.Close,
                                "Удалить подключение",
                            )
                            Spacer(Modifier.width(2.dp))
                            Text("Отключить")
                        }
                    }
                }
                OutlinedTextField(
                    address,
                    { address = it },
                    singleLine = true,
                    label = { Text("Адрес кассы Падачи") },
                )
                OutlinedTextField(
                    code,
                    {
                        // Only digits are kept, at most six, matching the length check on the Save
                        // button. The field masks them like a password.
                        code = it.filter(Char::isDigit).take(6)
                    },
                    singleLine = true,
                    label = { Text("Код подключения") },
                    visualTransformation = PasswordVisualTransformation(),
                )
                // One radio button per taxes entry. Selecting one stores its key, which the Save
                // button checks with `tax in taxes`.
                taxes.forEach { (key, label) ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = tax == key,
                            onClick = { tax = key },
                        )
                        Text(label)
                    }
                }
                // This note appears when lanPayment is off or the site is unknown, because the
                // comparison is against true.
                if (session.site?.lanPayment != true) Text("Только передача позиций. Подтверждение оплаты отключено.")
                // Till connection messages use the in-progress colour; general errors below use
                // the stop colour.
                session.lanNotice?.let {
                    Text(
                        it,
                        color = boardInProgress
                    )
                }
                session.notice?.let { Text(it, color = stop) }
            }
        },
    )
}
