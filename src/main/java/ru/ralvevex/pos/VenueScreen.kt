/*
 * Builds the venue entry screen of a Compose POS client. The user types a venue address,
 * Venue.host derives a host from it, and that host goes to callbacks that open the venue or the
 * service website; a further callback starts device pairing. BrandedPage picks a layout from the
 * available size. On wide screens it places the orange Poster beside the content, and otherwise it
 * puts an orange Brand header above it. It passes the wide flag into the content lambda. Brand and
 * StarPrint draw the logo mark and a decorative star on a Canvas, and the Display and Body
 * families style the text.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.BluetoothSearching
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The opt-in is for the variation settings API. The weight axis is pinned to 800, so the variable
 * font renders at the same weight as the ExtraBold slot it is registered under.
 */
@OptIn(ExperimentalTextApi::class)
val Display = FontFamily(Font(R.font.unbounded, FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(800))))
/**
 * A single-file family, used for the help line under the screen title.
 */
val Body = FontFamily(Font(R.font.plex))

/**
 * Draws the wordmark followed by a 28dp star mark. Letter and symbol colours are separate
 * parameters, so the orange header and poster can render both in ink.
 */
@Composable
fun Brand(letters: Color = paper, symbol: Color = orange) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "витрина",
            color = letters,
            fontFamily = Display,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 29.sp,
            letterSpacing = (-1.88).sp,
        )
        Spacer(Modifier.width(12.dp))
        // Four crossing strokes through the centre form the star symbol
        Canvas(Modifier.size(28.dp)) {
            // The angles are 0, 45, 90 and 135 degrees. Because direction has length width/2, each
            // line passes through the centre and is one canvas width long, so on the 28dp canvas
            // every stroke is 28dp long and 4.2dp thick.
            repeat(4) { index ->
                val angle = index * PI / 4
                val direction = Offset(cos(angle).toFloat(), sin(angle).toFloat()) * size.width / 2f
                drawLine(
                    symbol,
                    center - direction,
                    center + direction,
                    strokeWidth = size.width * .15f
                )
            }
        }
    }
}

/**
 * Draws a decorative star in translucent paper colour: six rounded bars and a central disc. It is
 * sized by the caller's modifier, either 118dp on the poster or 108dp in the tall-phone header.
 */
@Composable
private fun StarPrint(modifier: Modifier) = Canvas(modifier) {
    // Rotations step by 30 degrees from 0 to 150 about the centre, so six bars give twelve spokes.
    // Bar thickness and corner radius are in pixels, so they do not scale with the canvas.
    repeat(6) { index ->
        rotate(index * 180f / 6f, center) {
            drawRoundRect(
                paper.copy(.16f),
                topLeft = Offset(-size.width / 2f, -8f),
                size = Size(size.width * 2f, 16f),
                cornerRadius = CornerRadius(8f, 8f)
            )
        }
    }
    // The radius is 0.38 of the width, about 44.8dp on a 118dp canvas.
    drawCircle(paper.copy(.18f), radius = size.width * .38f)
}

/**
 * The left panel, used by BrandedPage only in wide mode. Its content column is centred vertically,
 * and the star print is anchored to the bottom-end corner on top of it.
 */
@Composable
private fun Poster(modifier: Modifier) = BoxWithConstraints(modifier.background(orange)) {
    // Below 560dp of height the poster tightens its top padding and spacers. The star print
    // appears from 510dp upward, so a 530dp-tall poster is compact yet still shows the star, while
    // a 500dp one drops it.
    val compact = maxHeight < 560.dp
    Column(
        Modifier
            .fillMaxSize()
            .padding(
                start = 40.dp,
                top = if (compact) 22.dp else 28.dp,
                end = 32.dp,
                bottom = 24.dp
            ),
        verticalArrangement = Arrangement.Center
    ) {
        // The symbol is drawn in ink too, since the default orange symbol would disappear on the
        // orange background.
        Brand(ink, ink)
        Spacer(Modifier.height(if (compact) 14.dp else 22.dp))
        Text(
            "Бар.\nРесторан.\nКофейня.",
            color = ink,
            style = MaterialTheme.typography.headlineLarge,
            lineHeight = 50.sp
        )
        Spacer(Modifier.height(if (compact) 20.dp else 34.dp))
        Surface(
            color = ink.copy(.10f),
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier.padding(bottom = 16.dp)
        ) {
            Text(
                "ВАШ И ТОЛЬКО ВАШ POS",
                color = ink,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
            )
        }
        Text(
            "Открывайте рабочий POS одним адресом. Без Play Store и магазинных комиссий.",
            color = ink,
            fontWeight = FontWeight.SemiBold
        )
    }
    if (maxHeight >= 510.dp) StarPrint(
        Modifier
            .padding(32.dp)
            .size(118.dp)
            .align(Alignment.BottomEnd)
    )
}

/**
 * Callbacks receive the derived host, not the raw text: open for the venue, web for the service
 * site. The devices callback takes no argument.
 */
@Composable
fun VenueScreen(last: String, devices: () -> Unit, web: (String) -> Unit, open: (String) -> Unit) {
    // last seeds the field only when no saved value exists. After that the saved text wins,
    // including after rotation.
    val address = rememberSaveable { mutableStateOf(last) }
    // Recomputed from the current text on every recomposition. A null host disables the main and
    // website buttons, and for non-blank text it also marks the field as an error.
    val host = Venue.host(address.value)
    BrandedPage { wide ->
        Text(
            "Ваше заведение",
            color = paper,
            fontSize = if (wide) 29.sp else 22.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = Display,
            letterSpacing = (-1).sp,
            lineHeight = 42.sp
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "Введите адрес, по которому вы работаете в браузере.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = Body
        )
        Spacer(Modifier.height(28.dp))
        Text("Адрес заведения", fontWeight = FontWeight.Medium, color = paper)
        Spacer(Modifier.height(8.dp))
        // The clear icon shows only while there is text. The Go key opens the same host the button
        // would, and does nothing while host is null.
        OutlinedTextField(address.value, { address.value = it }, Modifier.fillMaxWidth(), placeholder = {
            Text("например, cafe.tills.example")
        }, leadingIcon = { Icon(Icons.Default.Link, null) }, trailingIcon = {
            if (address.value.isNotEmpty()) IconButton({ address.value = "" }) {
                Icon(
                    Icons.Default.Close,
                    null
                )
            }
        }, keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Uri,
            imeAction = ImeAction.Go
        ), keyboardActions = KeyboardActions(onGo = { host?.let(open) }), singleLine = true, isError = host == null && address.value.isNotBlank(), shape = RoundedCornerShape(14.dp), colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = panel,
            unfocusedContainerColor = panel,
            unfocusedBorderColor = ralvevexColors.outline
        )
        )
        // The error hint shows only for non-blank text that yields no host. When a host exists but
        // differs from the typed text, that host is shown instead, so the user sees what will
        // actually be opened.
        if (host == null && address.value.isNotBlank())
            Text("Проверьте адрес. Например, cafe.tills.example", color = MaterialTheme.colorScheme.error)
        else if (host != null && host != address.value) Text(host, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(20.dp))
        Button(
            { host?.let(open) },
            Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp),
            enabled = host != null,
            shape = RoundedCornerShape(14.dp)
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null)
            Spacer(Modifier.width(10.dp))
            // The label names the host once one is valid.
            Text(host?.let { "Открыть $it" } ?: "Открыть заведение")
        }
        // The demo entry is hidden once the field already resolves to Venue.DEMO.
        // VenueDemoHostLambda receives the state holder rather than the current text.
        if (host != Venue.DEMO) TextButton(
            VenueDemoHostLambda(address),
            Modifier.fillMaxWidth()
        ) {
            Icon(Icons.Default.Storefront, null)
            Spacer(Modifier.width(8.dp))
            Text("Или открыть демо")
        }
        Spacer(Modifier.height(24.dp))
        HorizontalDivider(color = divider)
        // Device pairing does not depend on the address, so this button stays enabled even when
        // host is null.
        TextButton(devices, contentPadding = PaddingValues(vertical = 12.dp, horizontal = 0.dp)) {
            Icon(Icons.Default.BluetoothSearching, null)
            Spacer(Modifier.width(8.dp))
            Text("Подключить принтер или смарт-весы")
        }
        // Like the main button, this needs a valid host.
        TextButton({ host?.let(web) }, enabled = host != null) {
            Icon(Icons.AutoMirrored.Filled.OpenInNew, null); Spacer(Modifier.width(8.dp)); Text("Открыть сайт сервиса")
        }
        // Plain remember, not saveable, so the fallback text disappears after rotation. A later
        // successful open clears it.
        val linkUnavailable = remember { mutableStateOf(false) }
        // Read here during composition, because a composition local cannot be read inside the
        // click lambda.
        val uriHandler = LocalUriHandler.current
        // Without a browser to handle the link, show the address as text instead
        // openUri throws when no app can handle the link; VenuePrivacyLinkLambda catches it so the
        // tap never crashes the screen.
        TextButton(VenuePrivacyLinkLambda(this, uriHandler, linkUnavailable)) {
            Icon(
                Icons.Default.PrivacyTip,
                null
            ); Spacer(Modifier.width(8.dp)); Text("Политика конфиденциальности")
        }

        // The hint depends only on the flag passed to the privacy link handler.
        if (linkUnavailable.value) Text("Откройте tills.example/android/privacy/ в браузере.")
    }
}

/**
 * A shared page scaffold; its content lambda runs inside a Column, so callers stack their own
 * items. imePadding shrinks the whole page while the keyboard is open, and the inner scroll keeps
 * the field and buttons reachable in the space that remains.
 */
@Composable
fun BrandedPage(content: @Composable ColumnScope.(Boolean) -> Unit) =
    BoxWithConstraints(Modifier.fillMaxSize().imePadding()) {
        // Wide mode needs both dimensions. For example, 900x600 is wide, but an 800x470 landscape
        // phone still gets the stacked layout.
        val wide = maxWidth >= 800.dp && maxHeight >= 480.dp
        // Example: a 400x700 phone is a tall phone and shows the star print in its header, while
        // 400x600 does not.
        val tallPhone = !wide && maxHeight >= 650.dp
        Row(Modifier.fillMaxSize()) {
            if (wide) Poster(Modifier
                .weight(.46f)
                .fillMaxHeight())
            // When the poster is absent, this column is the only weighted child, so it takes the
            // full width despite its .54 weight.
            Column(Modifier
                .weight(.54f)
                .fillMaxHeight()) {
                // Outside wide mode a compact orange header replaces the poster. The star print is
                // added only on tall phones, where there is height to spare.
                if (!wide) Row(
                    Modifier
                        .fillMaxWidth()
                        .background(orange)
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                    Arrangement.SpaceBetween,
                    Alignment.CenterVertically
                ) {
                    Brand(ink, ink)
                    if (tallPhone) StarPrint(Modifier.size(108.dp))
                }
                // Centres the content when it fits and scrolls it when it does not. Horizontal
                // padding widens to 40dp beside the poster.
                Box(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = if (wide) 40.dp else 24.dp, vertical = 24.dp),
                    Alignment.Center
                ) {
                    // Caps the form at 428dp so fields do not stretch across wide panes, while
                    // still filling narrower ones.
                    Column(Modifier
                        .widthIn(max = 428.dp)
                        .fillMaxWidth()) { content(wide) }
                }
            }
        }
    }
