/*
 * Decides whether a hall order may use loyalty bonuses, turns a typed phone number into a +7 form,
 * and draws the bonus button and the member card. canUseHallBonus gates whether the button makes
 * sense for an order. GuestButton shows either a prompt or the attached guest's name and balance,
 * with the balance formatted by points. MemberSummary repeats that balance and shows only the last
 * four phone digits.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

/**
 * True only when the session has a site that is not a counter and has loyalty on, the session is
 * neither issued-only nor holding an open shift order, and the order has a table, is "open", and
 * has no paid, pending, kassa-waiting or sent-receipt flag. A null site makes the let yield null,
 * and null == true is false.
 */
fun canUseHallBonus(order: BoardOrder, session: AuthState): Boolean = with(order) {
    session.site?.let { !it.counter && it.loyalty } == true &&
        !session.issuedOnly &&
        !session.shiftOrderOpen &&
        table.isNotBlank() &&
        status == "open" &&
        !paid &&
        !paymentPending &&
        !kassaWaiting &&
        !evotorReceiptSent
}

/**
 * Only ASCII digits are kept, so spaces, brackets and dashes vanish. Ten digits get +7 in front;
 * eleven starting with 7 or 8 drop that first digit. Example: "8 (912) 345-67-89" becomes
 * "89123456789" and then "+79123456789". Any other count returns null.
 */
fun bonusPhone(input: String): String? {
    val digits = input.filter { it in '0'..'9' }
    return when {
        digits.length == 10 -> "+7$digits"
        digits.length == 11 && digits.first() in "78" -> "+7${digits.drop(1)}"
        else -> null
    }
}

/**
 * Throws NumberFormatException when value is not a decimal number. "150.00" gives "150".
 * toPlainString matters because "100.0" strips to 1E+2, which it prints as "100".
 */
fun points(value: String): String =
    BigDecimal(value).stripTrailingZeros().toPlainString()

@Composable
fun HallBonusButton(order: BoardOrder, enabled: Boolean, open: () -> Unit) {
    GuestButton(
        guest = order.guest,
        enabled = enabled,
        modifier = Modifier.widthIn(min = 160.dp, max = 234.dp),
        open = open
    )
}

@Composable
fun GiftIcon(color: Color) {
    Icon(
        painter = painterResource(R.drawable.ic_guest_bonus),
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = color
    )
}

@Composable
fun GuestButton(
    guest: BonusGuest?,
    enabled: Boolean,
    modifier: Modifier,
    open: () -> Unit
) {
    // A missing guest gets the in-progress colours, and an attached guest switches both accent and
    // background to the success pair.
    val accent = if (guest == null) boardInProgress else success
    val background = if (guest == null) boardInProgressBackground else successBackground
    Surface(
        onClick = open,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        color = background,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.32f))
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 56.dp)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GiftIcon(accent)
            if (guest == null) {
                Text(
                    text = "Бонусы гостя",
                    color = accent,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp
                )
            } else {
                // fill = false lets the column shrink, so a long name is ellipsized on one line
                // instead of pushing the row past the width cap from its caller.
                Column(Modifier.weight(1f, fill = false)) {
                    Text(
                        text = guest.name,
                        color = paper,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 19.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = "${points(guest.balance)} б.",
                        color = success,
                        fontSize = 14.sp,
                        lineHeight = 18.sp
                    )
                }
            }
        }
    }
}

@Composable
fun MemberSummary(guest: BonusGuest) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = successBackground,
        border = null
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(Modifier.weight(1f)) {
                Text(guest.name, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                // If the phone has fewer than four characters, takeLast returns all of it.
                Text("Телефон •••• ${guest.phone.takeLast(4)}", color = muted)
            }
            Text("${points(guest.balance)} б.", color = success, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}
