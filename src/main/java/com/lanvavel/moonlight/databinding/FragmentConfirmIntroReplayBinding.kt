/*
 * Binds fragment_confirm_intro_replay to a ReplayIntroFragment, its only variable. The constructor
 * wires both buttons once. Each listener reads context at click time and passes on the clicked
 * view, so clicks before context is set do nothing.
 */
package com.lanvavel.moonlight.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import com.lanvavel.moonlight.BR
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.journal.ReplayIntroFragment

/** fragment_confirm_intro_replay: its two buttons call context.validate and context.cancel. */
class FragmentConfirmIntroReplayBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    var context: ReplayIntroFragment? by variable(null)

    init {
        root.findViewById<View>(R.id.replay_intro_validate).setOnClickListener { context?.validate(it) }
        root.findViewById<View>(R.id.replay_intro_cancel).setOnClickListener { context?.cancel(it) }
    }

    /**
     * Nothing to refresh: the buttons are wired in init, not in bind.
     */
    override fun bind() = Unit

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Any other id, such as BR.fragment (4), returns false and leaves context unchanged.
        if (variableId != BR.context) return false
        context = value as ReplayIntroFragment?
        return true
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentConfirmIntroReplayBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_confirm_intro_replay, parent, attachToParent)
    }
}
