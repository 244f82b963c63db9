package io.cyvavio.android.ui.common

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import java.io.File
import javax.imageio.ImageIO

/** Writes what the test host shows to /tmp/shots/3/[name].png, to be looked at. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.shot(name: String) {
    val dir = File("/tmp/shots/3").apply { mkdirs() }
    ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", File(dir, "$name.png"))
}
