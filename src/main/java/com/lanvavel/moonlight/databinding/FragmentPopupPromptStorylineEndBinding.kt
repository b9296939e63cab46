/*
 * Binds fragment_popup_prompt_storyline_end. setVariable accepts only vampireName, and bind
 * formats storyline_end_message with it into the single text view, using the root view's context
 * for the string.
 */
package com.lanvavel.moonlight.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import com.lanvavel.moonlight.BR
import com.lanvavel.moonlight.R

/** fragment_popup_prompt_storyline_end: the end message names vampireName. */
class FragmentPopupPromptStorylineEndBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    var vampireName: String? by variable(null)

    private val text: TextView = root.findViewById(R.id.storyline_end_text)

    override fun bind() {
        // A null vampireName is formatted as an empty string, so the message still shows, without
        // a name.
        text.text = root.context.getString(R.string.storyline_end_message, vampireName ?: "")
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Any id other than BR.vampireName (15) returns false and leaves the name unchanged.
        if (variableId != BR.vampireName) return false
        // A value that is not a String throws from this cast.
        vampireName = value as String?
        return true
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentPopupPromptStorylineEndBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_popup_prompt_storyline_end, parent, attachToParent)
    }
}
