/*
 * An EditText that re-runs a list of text predicates after every edit and turns the outcome into
 * one of three states, exposed both as Checkable and as extra drawable states. validate() computes
 * the state, and the state setter is the one place a change spreads: it redraws so selectors keyed
 * on state_checked or state_error apply, then tells the listener. Every constructor ends in
 * init(), which attaches the watcher and the end icon.
 */
package com.lanvavel.moonlight.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable

import androidx.appcompat.widget.AppCompatEditText

import com.lanvavel.moonlight.R

class ValidatableEditText : AppCompatEditText, Checkable {

    /**
     * Predicates run in list order and the first false stops the loop; editing this list does not
     * revalidate, so call validate() after changing it.
     */
    var validations: MutableList<(String) -> Boolean> = mutableListOf()
    var state: ValidationState = ValidationState.NONE
        set(value) {
            // Assigning the current state again returns early, so neither redraw nor listener
            // runs.
            if (field == value) return
            field = value
            refreshDrawableState()
            onStateChangeListener?.onStateChanged(value)
        }

    private var onStateChangeListener: OnStateChangeListener? = null

    override fun isChecked(): Boolean {
        return state == ValidationState.VALID
    }

    override fun toggle() {
        // Goes through setChecked, so NONE or INVALID becomes VALID and VALID becomes INVALID.
        isChecked = !isChecked
    }

    override fun setChecked(checked: Boolean) {
        state = if (checked) {
            ValidationState.VALID
        } else {
            ValidationState.INVALID
        }
    }

    constructor(context: Context) : super(context) { init() }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init() }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init() }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Two extra slots leave room for the mask merged below, which holds at most one attribute.
        val drawableState = super.onCreateDrawableState(extraSpace + 2)
        // The parent constructor asks for the state before this class has set its fields.
        @Suppress("SENSELESS_COMPARISON") if (state != null) View.mergeDrawableStates(drawableState, state.mask)

        return drawableState
    }

    private fun init() {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                validate()
            }
        })

        // setCompoundDrawablesRelative keeps the drawable's existing bounds, so they are set first
        // to a square of text_checked_input_default on each side.
        val d = resources.getDrawable(R.drawable.ic_inscription)
        val r = d.getBounds()
        r.right = r.left + resources.getDimensionPixelSize(R.dimen.text_checked_input_default)
        r.bottom = r.top + resources.getDimensionPixelSize(R.dimen.text_checked_input_default)
        d.setBounds(r)
        setCompoundDrawablesRelative(null, null, d, null)

        // Runs before any caller can add predicates, so text already present here comes out VALID.
        validate()
    }

    fun validate() {
        // Null or empty text is neither checked nor an error.
        if (text.isNullOrEmpty()) {
            state = ValidationState.NONE
            return
        }

        state = ValidationState.VALID

        for (validation in validations) {
            if (!validation.invoke(text.toString())) {
                state = ValidationState.INVALID
                break
            }
        }
    }

    fun setOnStateChangeListener(onStateChangeListener: OnStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener
        // The new listener is called at once with the current state, so it starts in sync.
        onStateChangeListener.onStateChanged(state)
    }

    /**
     * mask is merged into the drawable state; NONE adds nothing.
     */
    enum class ValidationState(val mask: IntArray) {
        NONE(intArrayOf()),
        VALID(intArrayOf(R.attr.state_checked)),
        INVALID(intArrayOf(R.attr.state_error))
    }

    interface OnStateChangeListener {
        fun onStateChanged(state: ValidationState)
    }
}
