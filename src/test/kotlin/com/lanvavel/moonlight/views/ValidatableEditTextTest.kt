/*
 * Checks ValidatableEditText's state as its text changes. Text that fails a rule in validations is
 * INVALID and adds state_error to the drawable state. Text that passes is VALID and adds
 * state_checked. Empty text is NONE.
 */
package com.lanvavel.moonlight.views

import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.views.ValidatableEditText.ValidationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ValidatableEditTextTest {

    @Test
    fun emptyTextIsNoneAndTheFirstFailingRuleMakesItInvalid() {
        val field = ValidatableEditText(RuntimeEnvironment.getApplication())
        // Rules are predicates on the text. This one needs 8 characters, so "short" (5) fails and
        // "long enough" (11) passes.
        field.validations.add { it.length >= 8 }
        // The empty field is expected to be NONE, although it would fail the 8-character rule.
        assertEquals(ValidationState.NONE, field.state)

        field.setText("short")
        assertEquals(ValidationState.INVALID, field.state)
        assertTrue(field.drawableState.contains(R.attr.state_error))

        field.setText("long enough")
        assertEquals(ValidationState.VALID, field.state)
        assertTrue(field.drawableState.contains(R.attr.state_checked))

        field.setText("")
        assertEquals(ValidationState.NONE, field.state)
    }
}
