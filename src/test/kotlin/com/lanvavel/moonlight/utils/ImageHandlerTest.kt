/*
 * Checks the asset URLs ImageHandler builds under ApiService.assetUrl. A picture JPG's name joins
 * its id and security, with the version after a tilde. PLACE and EMOTION PNGs are expected to be
 * named no~version, whatever id and security they get.
 */
package com.lanvavel.moonlight.utils

import com.lanvavel.moonlight.services.api.ApiService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageHandlerTest {

    @Test
    fun imageUrls() {
        ApiService.assetUrl = "http://assets"
        assertEquals("http://assets/picture/web/normal/landscape/501-i501~2.jpg",
            ImageHandler.formatedJPG(ImageHandler.ImageMLType.PICTURE, "web/normal", "landscape", 501, "i501", 2))
        assertEquals("http://assets/place/r/f/no~3.png", ImageHandler.formatedPNG(ImageHandler.ImageMLType.PLACE, "r", "f", 0, "ab", 3))
        assertEquals("http://assets/emotion/r/f/no~1.png", ImageHandler.formatedPNG(ImageHandler.ImageMLType.EMOTION, "r", "f", 7, "", 1))
    }
}
