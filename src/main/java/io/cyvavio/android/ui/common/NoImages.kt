package io.cyvavio.android.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density

import com.mikepenz.markdown.model.ImageData
import com.mikepenz.markdown.model.ImageTransformer
import com.mikepenz.markdown.model.PlaceholderConfig

/**
 * Markdown image transformer that loads no images and reserves no space for them.
 */
internal object NoImages : ImageTransformer {
    /**
     * Null for every link, so no image is ever fetched.
     */
    @Composable
    override fun transform(link: String): ImageData? = null

    /**
     * A zero-size placeholder keeps image links from leaving blank gaps in the text.
     */
    override fun placeholderConfig(
        density: Density,
        containerSize: Size,
        intrinsicImageSize: Size,
    ): PlaceholderConfig = PlaceholderConfig(Size.Zero)
}
