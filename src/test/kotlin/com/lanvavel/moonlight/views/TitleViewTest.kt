/*
 * Checks that TitleView shows its title_text attribute in its inner title_text TextView, and that
 * setting text later replaces it. The plain Application in @Config keeps Robolectric from creating
 * the manifest's application class.
 */
package com.lanvavel.moonlight.views

import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.lanvavel.moonlight.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TitleViewTest {

    @Test
    fun showsTheTitleGivenInTheLayoutAndLaterOnes() {
        // Builds the attributes an XML layout would pass to the constructor.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.title_text, "Options").build()
        val view = TitleView(RuntimeEnvironment.getApplication(), attrs)
        val text = view.findViewById<TextView>(R.id.title_text)
        assertEquals("Options", text.text.toString())

        view.text = "Support"
        assertEquals("Support", text.text.toString())
    }
}
