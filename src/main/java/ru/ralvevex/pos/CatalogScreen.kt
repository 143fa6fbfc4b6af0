/*
 * Renders the point-of-sale catalog from an AuthState: a header with back and refresh actions,
 * sync status, a name search, a category chip row and an adaptive grid of product cards. Search
 * text, the chosen category id and the open product id live in saveable state, and the visible
 * product list is derived from the catalog whenever one of them changes. Each card gets the detail
 * state holder, and while its id resolves to a catalog product the screen renders ProductDetails
 * in place of the list. Details show a heading, then variants and modifier groups as bordered
 * cards, with prices formatted by rubles.
 */
package ru.ralvevex.pos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.ralvevex.pos.WorkShiftScreenSingletons.backIcon as menuBackIcon

/**
 * Back and refresh are disabled while state.busy is set. When no catalog is loaded, only the
 * header, the notice and a retry button are shown.
 */
@Composable
fun CatalogScreen(
    state: AuthState,
    back: () -> Unit,
    refresh: () -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    // Category and detail are kept as state holders rather than delegated values so they can be
    // handed to the chip and card helpers, which write the chosen id into them.
    val category = rememberSaveable { mutableStateOf<Long?>(null) }
    val detail = rememberSaveable { mutableStateOf<Long?>(null) }
    var detailId by detail
    val catalog = state.catalog
    // An id saved for a category that is no longer in the catalog resolves to null here, so the
    // filter falls back to all products.
    val currentCategory = catalog?.categories?.firstOrNull { it.id == category.value }
    val text = query.trim()
    // The filtered list is recomputed only when the catalog, the resolved category or the trimmed
    // query changes. A blank query matches every name, because contains("") is true. Example: a
    // query of "  кофе " becomes "кофе" and matches "Кофе латте" regardless of case.
    val products: List<Product> = remember(catalog, currentCategory, text) {
        catalog?.products.orEmpty().filter {
            (currentCategory == null || it.category == currentCategory.id) &&
                it.name.contains(text, ignoreCase = true)
        }
    }
    val context = LocalContext.current.applicationContext
    // One image loader, built on the shared http client, is kept per application context and
    // shared by the grid and the details view.
    val images = remember(context) {
        ImageLoader.Builder(context)
            .okHttpClient(http)
            .build()
    }
    // The loader is shut down when the screen leaves composition or when a new loader replaces it.
    DisposableEffect(images) {
        onDispose { images.shutdown() }
    }
    // If the saved detail id no longer matches any product, for example after a refresh, this is
    // null and the grid is shown instead of details.
    val product = catalog?.products?.firstOrNull { it.id == detailId }
    // Back closes the product details first, then leaves the screen
    BackHandler {
        if (product != null) detailId = null else back()
    }
    // The early return means nothing below is composed while details are open.
    if (product != null) {
        ProductDetails(product, images) { detailId = null }
        return
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = back, enabled = !state.busy) { menuBackIcon() }
            Column(Modifier.weight(1f).padding(start = 4.dp)) {
                Text(
                    "Каталог",
                    fontFamily = display,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 23.sp
                )
                Text(
                    state.site?.name ?: state.host,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            IconButton(onClick = refresh, enabled = !state.busy) { Icon(Icons.Default.Refresh, "Обновить") }
        }
        HorizontalDivider(color = divider)
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The notice is tinted orange while a catalog is still on screen and uses the error colour
        // when there is none.
        if (state.notice != null || catalog != null) {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 6.dp)) {
                state.notice?.let {
                    Text(
                        it,
                        color = if (catalog != null) orange else MaterialTheme.colorScheme.error
                    )
                }
                // syncedAt is read as epoch milliseconds and formatted in the device's time zone.
                // The formatter runs again only when syncedAt changes.
                if (catalog != null) Text(
                    "Обновлён ${
                        remember(catalog.syncedAt) {
                            SimpleDateFormat("dd.MM.yyyy · HH:mm", Locale.ROOT).format(Date(catalog.syncedAt))
                        }
                    }",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Without a catalog, the retry button is shown only when no load is running, and the rest
        // of the column is skipped.
        if (catalog == null) {
            if (!state.busy) TextButton(
                onClick = refresh,
                modifier = Modifier.padding(horizontal = 12.dp),
            ) { Text("Обновить") }
            return@Column
        }
        TabletSearch(
            query,
            "Поиск по названию",
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)
        ) { query = it }
        val categories = catalog.categories
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item { AllCategoryChip(currentCategory, category)(this) }
            // Category ids serve as lazy item keys, so they must be unique within the list.
            items(categories.size, key = { categories[it].id }, itemContent = { CategoryChipItem(categories, currentCategory, category)(this, it) })
        }
        // The hint depends only on the search text. With a blank query an empty category shows the
        // first message, even when no category is chosen. The empty grid is still laid out below
        // it.
        if (products.isEmpty()) Text(
            if (text.isBlank()) "В этой категории пока нет товаров." else "Ничего не найдено.",
            Modifier.padding(20.dp)
        )
        // Adaptive cells fit as many columns of at least 190dp as the width allows. The grid takes
        // the remaining height through its weight.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(190.dp),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.weight(1f)
        ) {
            // Product ids are the grid keys and must also be unique.
            items(products, key = { it.id }) { product ->
                ProductCard(product, images, ProductDetailsClick(product, detail))
            }
        }
    }
}

// A grid card: tapping it opens the product's details.
@Composable
private fun ProductCard(product: Product, images: ImageLoader, open: () -> Unit) =
    Surface(open, shape = RoundedCornerShape(14.dp), color = raised) { Column { ProductCardContent(product, images)(this) } }

/**
 * The placeholder glyph is drawn first and the cropped photo over it, so the glyph stays visible
 * whenever the URL is null or no image has been drawn.
 */
@Composable
fun ProductPhoto(url: String?, images: ImageLoader, modifier: Modifier) {
    Box(modifier.background(selected), contentAlignment = Alignment.Center) {
        Text("✳", color = orange, fontSize = 42.sp)
        if (url != null) AsyncImage(
            model = url,
            contentDescription = null,
            imageLoader = images,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Full-screen details on the dark background. Its back button and the system back both clear the
 * detail id.
 */
@Composable
private fun ProductDetails(product: Product, images: ImageLoader, back: () -> Unit) {
    Column(Modifier.fillMaxSize().background(ink)) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(ink)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(
                back,
                colors = ButtonDefaults.textButtonColors(contentColor = paper),
            ) { Text("← Назад") }
        }
        // Content is capped at 1120dp and centred at the top. It scrolls vertically, so long
        // modifier lists stay reachable.
        BoxWithConstraints(
            Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Variants and modifiers sit side by side on wide screens
            val wide = maxWidth >= 820.dp
            Column(
                Modifier
                    .widthIn(max = 1120.dp)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = if (wide) 40.dp else 20.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                ProductHeading(product, images)
                // Two columns are used only when both sections have content. With weights 1 and
                // 1.15, the modifiers take about 53% of the row width left after the 24dp gap.
                if (wide && product.variants.isNotEmpty() && product.groups.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        VariantSection(product, Modifier.weight(1f))
                        ModifierSections(product, Modifier.weight(1.15f))
                    }
                } else {
                    if (product.variants.isNotEmpty()) VariantSection(product)
                    if (product.groups.isNotEmpty()) ModifierSections(product)
                }
            }
        }
    }
}

@Composable
private fun ProductHeading(product: Product, images: ImageLoader) {
    // The full photo is preferred, with the thumbnail as a fallback. With neither, no image and no
    // spacer are shown.
    val photo = product.photo ?: product.thumbnail
    if (photo != null) {
        ProductPhoto(photo, images, Modifier.fillMaxWidth().height(180.dp))
        Spacer(Modifier.height(18.dp))
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            product.name,
            color = paper,
            fontFamily = display,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 32.sp,
            lineHeight = 38.sp,
        )
        if (product.description.isNotBlank()) Text(
            product.description,
            color = muted,
            fontSize = 17.sp,
            lineHeight = 24.sp,
        )
        if (!product.available) StopLabel("Товар недоступен")
    }
}

/**
 * Each variant becomes one row in a single card. A stopped variant shows the stop-list label in
 * place of its price.
 */
@Composable
private fun VariantSection(product: Product, modifier: Modifier = Modifier) {
    DetailSection("Варианты", modifier) {
        DetailGroup {
            product.variants.forEach { variant ->
                DetailRow(variant.label, rubles(variant.price), variant.stopped)
            }
        }
    }
}

/**
 * Each modifier group gets its own card, and a group with min above zero is marked as required.
 * Inside the options loop, `modifier` names the option, not the layout parameter.
 */
@Composable
private fun ModifierSections(product: Product, modifier: Modifier = Modifier) {
    DetailSection("Модификаторы", modifier) {
        product.groups.forEach { group ->
            DetailGroup {
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    if (group.min > 0) "${group.name} · выбор обязателен" else group.name,
                    color = paper,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                group.options.forEach { modifier ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            modifier.name,
                            Modifier.weight(1f),
                            color = paper,
                            fontSize = 16.sp,
                        )
                        if (modifier.stopped) StopLabel("Стоп-лист")
                        else if (modifier.delta.signum() != 0)
                            Text(rubles(modifier.delta), color = muted, fontSize = 15.sp)
                    }
                }
            }
            }
        }
    }
}

/**
 * The caller's modifier is applied before fillMaxWidth, so a weight passed from the wide layout
 * still sets the share of the row.
 */
@Composable
private fun DetailSection(
    title: String,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = paper, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun DetailGroup(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = raised,
        border = BorderStroke(1.dp, divider),
    ) {
        Column(content = content)
    }
}

/**
 * The title takes all the width the price leaves. The price never wraps, so a long title wraps
 * instead. Rows are at least 60dp high.
 */
@Composable
internal fun DetailRow(
    title: String,
    price: String,
    unavailable: Boolean,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            title,
            Modifier.weight(1f),
            color = paper,
            fontSize = 17.sp,
            lineHeight = 22.sp,
        )
        if (unavailable) StopLabel("Стоп-лист")
        else Text(
            price,
            color = paper,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
        )
    }
}

@Composable
private fun StopLabel(text: String) {
    Surface(shape = RoundedCornerShape(8.dp), color = stopBackground) {
        Text(
            text,
            Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            color = stop,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Trailing zeros are stripped and the decimal point becomes a comma. Example: 250.00 strips to
 * 2.5E+2, which plain formatting prints as "250 ₽", and 99.90 becomes 99.9, is padded back to two
 * digits and prints as "99,90 ₽".
 */
fun rubles(price: BigDecimal): String {
    val value = price.stripTrailingZeros()
    // A single fractional digit is padded to kopecks, e.g. 1.5 -> 1,50
    return (if (value.scale() == 1) value.setScale(2) else value)
        .toPlainString()
        .replace('.', ',') + " ₽"
}
