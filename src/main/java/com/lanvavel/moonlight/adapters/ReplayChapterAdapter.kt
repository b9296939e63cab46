/*
 * Spinner adapter over ChapterForReplay items whose first entry acts as a placeholder that cannot
 * be selected. Drop-down rows wrap to at most three lines. Every row except the placeholder gets a
 * trailing check or fail icon based on hasIllustration.
 */
package com.lanvavel.moonlight.adapters

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.viewmodels.EpisodeReportViewModel.ChapterForReplay

class ReplayChapterAdapter(context: Context, chapters: Array<ChapterForReplay>) : ArrayAdapter<ChapterForReplay>(context, R.layout.layout_replay_spinner_item, chapters) {
    init {
        this.setDropDownViewResource(R.layout.layout_replay_spinner_dropdown_item)
    }

    /**
     * Position 0 always reports disabled, so the placeholder cannot be picked from the drop-down.
     */
    override fun isEnabled(position: Int): Boolean {
        return if(position == 0) false else super.isEnabled(position)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        // The styling is queued on the view and runs after this method has already returned the
        // row.
        view.post {
            if(view is TextView) {
                view.isSingleLine = false
                view.maxLines = 3
                view.ellipsize = TextUtils.TruncateAt.MARQUEE
                // Position 0 gets 0, which clears any icon a recycled row carried. Otherwise
                // hasIllustration true gives the check icon, and false or a null item gives the
                // fail icon.
                val imageCheckedId = if(position == 0) 0 else if(getItem(position)?.hasIllustration == true) R.drawable.ic_inscription_check else R.drawable.ic_inscription_fail
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageCheckedId, 0)
            }
        }
        return view
    }
}
