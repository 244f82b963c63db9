/*
 * Shows a user's avatar as a circular Compose element. rememberAvatar first returns whatever
 * Avatars has cached for the name, then replaces it with the result of Avatars.load, and reloads
 * when api or name changes. AvatarImage gives every variant the same size, circular clip and
 * spoken description. A picture is decoded from bytes, an identicon is drawn on a grid of square
 * cells, and a null avatar or an undecodable picture falls back to the name-initial tile.
 */
package io.cyvavio.android.ui.common

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.cyvavio.android.api.Avatar
import io.cyvavio.android.api.HubApi

/** Loads the [Avatar] for [name], starting from the cached one. */
@Composable
fun rememberAvatar(api: HubApi, name: String): Avatar? {
    val cached = Avatars.cached(name)
    // The cached value lets a known avatar appear on the first frame, and keying on api and name
    // restarts the load when either changes.
    return produceState(initialValue = cached, api, name) {
        value = Avatars.load(api, name)
    }.value
}

/**
 * Renders an [Avatar] behind the shared `clip(CircleShape)`. A null avatar falls back to the
 * name-initial tile.
 */
@Composable
fun AvatarImage(
    avatar: Avatar?,
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    // Size is applied before clip, so the circle matches the requested dimensions. All branches
    // use this same modifier, so accessibility reads each variant identically.
    val base = modifier
        .size(size)
        .clip(CircleShape)
        .semantics { contentDescription = "$name's avatar" }

    when (avatar) {
        is Avatar.Picture -> {
            val bitmap = remember(avatar) {
                // Decoding reruns only when avatar changes. decodeByteArray returns null for bytes
                // it cannot decode, which routes to the initial tile.
                BitmapFactory.decodeByteArray(avatar.bytes, 0, avatar.bytes.size)?.asImageBitmap()
            }
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = null, // described by the semantics modifier
                    modifier = base,
                    contentScale = ContentScale.Crop,
                )
            } else {
                Initial(name, size, base) // undecodable payload — degrade cleanly
            }
        }
        is Avatar.Identicon -> Canvas(modifier = base) {
            // this.size is the canvas size in pixels, not the Dp parameter: at 80px wide each cell
            // is about 11.43px.
            val cell = this.size.width / 7f
            drawRect(Color.hsl(avatar.hue, 0.45f, 0.92f)) // soft tile background
            val ink = Color.hsl(avatar.hue, 0.65f, 0.45f)
            for ((x, y) in avatar.cells) {
                // Each pair is a cell index, so (3, 2) at 80px draws a square at about (34.3,
                // 22.9).
                drawRect(
                    color = ink,
                    topLeft = Offset(x * cell, y * cell),
                    size = Size(cell, cell),
                )
            }
        }
        null -> Initial(name, size, base)
    }
}

@Composable
private fun Initial(name: String, size: Dp, modifier: Modifier) {
    Surface(modifier = modifier, color = MaterialTheme.colorScheme.primaryContainer) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Uses the uppercased first character, and an empty name shows no text. The default
            // 40.dp uses titleMedium, while 56.dp or larger uses headlineMedium.
            Text(
                text = name.take(1).uppercase(),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = if (size >= 56.dp) {
                    MaterialTheme.typography.headlineMedium
                } else {
                    MaterialTheme.typography.titleMedium
                },
            )
        }
    }
}
