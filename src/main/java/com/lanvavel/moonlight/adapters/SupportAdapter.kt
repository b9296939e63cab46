/*
 * Spinner adapter over Question items. The first item is a disabled placeholder, and drop-down
 * rows may wrap to at most three lines of text.
 */
package com.lanvavel.moonlight.adapters

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.entities.Question

class SupportAdapter (context: Context, questionsList: Array<Question>) : ArrayAdapter<Question>(context, R.layout.layout_test_spinner_item, questionsList) {
    init {
        this.setDropDownViewResource(R.layout.layout_test_spinner_dropdown_item)
    }

    override fun isEnabled(position: Int): Boolean {
        // Returning false for position 0 keeps the first question from being chosen in the
        // drop-down.
        if (position == 0)
            return false
        return super.isEnabled(position)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        // The styling runs later from the view's queue, and rows that are not TextViews are left
        // unchanged.
        view.post{
            if (view is TextView) {
                view.isSingleLine = false
                view.maxLines = 3
                view.ellipsize = TextUtils.TruncateAt.MARQUEE
            }
        }
        return view
    }
}
