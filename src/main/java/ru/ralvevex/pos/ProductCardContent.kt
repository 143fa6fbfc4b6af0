/*
 * Fills a product card's column with an optional photo strip and, below it, a padded block holding
 * the name and a price label. The photo prefers the thumbnail over the full photo. The price is
 * the cheapest variant that is not stopped, with a prefix added when more than one such variant
 * exists.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader

internal class ProductCardContent(
    private val product: Product,
    private val images: ImageLoader,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        // Uses photo only when thumbnail is null; when both are null, no image is drawn.
        val photo = product.thumbnail ?: product.photo
        if (photo != null) {
            ProductPhoto(
                url = photo,
                images = images,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(116.dp),
            )
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(12.dp),
        ) {
            Text(
                text = product.name,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Cheapest price among variants that are not stopped; null when there are no variants
            // or every variant is stopped.
            val price =
                product.variants
                    .filterNot(Variant::stopped)
                    .minOfOrNull(Variant::price)
            val label =
                if (!product.available || price == null) {
                    "Недоступен"
                } else {
                    // For example, prices 150 and 200 on non-stopped variants give the prefixed
                    // minimum 150, while a single non-stopped variant gives its bare price.
                    val multiple = product.variants.count { !it.stopped } > 1
                    (if (multiple) "от " else "") + rubles(price)
                }
            Text(
                text = label,
                modifier = Modifier.padding(top = 5.dp),
                color = orange,
            )
        }
    }
}
