package com.lanvavel.moonlight.adapters

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import java.util.Locale

class LanguageSelectAdapter// data is passed into the constructor
(val context: Context, private val mData: Array<Language>) :
    RecyclerView.Adapter<LanguageSelectAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    internal var mClickListener: ItemClickListener? = null

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = mInflater.inflate(R.layout.layout_language_item, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the Button in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.myButtonView.text = mData[position].label
        holder.myButtonView.gravity = Gravity.CENTER
        // Highlights the row matching the saved "language_key" or, when none is saved, the device
        // locale's language. The preference is read on every bind, so rows only re-highlight after
        // a rebind.
        holder.myButtonView.isSelected = mData[position].value ==
                context.getSharedPreferences("moonlight", Context.MODE_PRIVATE)
                    .getString("language_key", Locale.getDefault().language)

    }

    // total number of rows
    override fun getItemCount(): Int {
        return mData.size
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        internal var myButtonView: Button = itemView.findViewById(R.id.settings_language_choice)

        init {
            myButtonView.setOnSingleClickListener {
                if (mClickListener != null)
                    // adapterPosition can be NO_POSITION (-1) if the row is not currently bound,
                    // so listeners should check it before indexing.
                    mClickListener!!.onItemClick(it, this.adapterPosition)
            }
        }
    }

    // convenience method for getting data at click position
    fun getItem(id: Int): Language {
        // Throws ArrayIndexOutOfBoundsException for an id outside 0 until getItemCount().
        return mData[id]
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        this.mClickListener = itemClickListener
    }

    // implemented by the caller to respond to click events
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
