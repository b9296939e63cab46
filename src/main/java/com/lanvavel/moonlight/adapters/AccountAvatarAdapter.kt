/*
 * Shows avatar images in a RecyclerView where tapping one marks it as the only selected image and
 * runs that avatar's listener. Holders are tracked so that a tap can clear the selection on all
 * the others.
 */
package com.lanvavel.moonlight.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.utils.setOnSingleClickListener

class AccountAvatarAdapter(private val myDataSet: Array<Avatar>, private val initialIndex: Int) :
	RecyclerView.Adapter<AccountAvatarAdapter.AvatarHolder>() {
	
	/**
	 * Grows with every created holder and is never pruned. It is the set whose selection each tap
	 * clears.
	 */
	private val holders: MutableList<AvatarHolder> = mutableListOf()
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarHolder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_account_avatar_item, parent, false)
		val avatarHolder = AvatarHolder(view)
		holders.add(avatarHolder)
		return avatarHolder
	}
	
	override fun getItemCount(): Int = myDataSet.size
	
	override fun onBindViewHolder(holder: AvatarHolder, position: Int) {
		holder.image.setImageResource(myDataSet[position].resourceId)
		holder.image.setOnSingleClickListener {
			for(h in holders)
				h.image.isSelected = false
			
			it.isSelected = true
			myDataSet[position].onclick.onClick(it)
		}
		// Selection at bind time depends only on the listener id matching initialIndex, not on
		// earlier taps.
		holder.image.isSelected = myDataSet[position].onclick.id == initialIndex
	}
	
	class AvatarHolder(view: View) : RecyclerView.ViewHolder(view) {
		val image: ImageView = view.findViewById(R.id.account_avatar_item)
	}
	
	/**
	 * Passes its fixed id to action, so one shared callback can tell avatars apart.
	 */
	class HolderViewClickListener(val id: Int, val action: (Int) -> Unit) : View.OnClickListener {
		override fun onClick(view: View?) {
			action(id)
		}
	}
}
