/*
 * Lists journal chapters as cards showing a chapter title, an optional ending label, and either a
 * padlock or a loaded illustration. Binding reads each PictureData, and tapping an unlocked
 * illustration hands that item to onIlluClick.
 */
package com.lanvavel.moonlight.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.entities.Episode
import com.lanvavel.moonlight.models.entities.PictureData
import com.lanvavel.moonlight.utils.ImageHandler
import com.lanvavel.moonlight.utils.setOnSingleClickListener

/**
 * By default holds twelve placeholder pictures for episodes 1 through 12, each built from the
 * previous episode number plus one.
 */
class MenuJournalItemAdapter(
	var pictures: MutableList<PictureData> = generateSequence(
		PictureData(
			episode = Episode(number = 1)
		)
	) { PictureData(episode = Episode(number = it.episode.number + 1)) }.take(12)
		.toMutableList()
) :
	RecyclerView.Adapter<MenuJournalItemAdapter.AlbumHolder>() {
	// Set from the parent in onCreateViewHolder, so binding relies on a holder having been created
	// first.
	private lateinit var mContext: Context
	var onIlluClick: (PictureData) -> Unit = {}
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumHolder {
		mContext = parent.context
		val view = LayoutInflater.from(mContext).inflate(R.layout.adapter_menu_journal_item, parent, false)
		
		return AlbumHolder(view)
	}
	
	override fun getItemCount(): Int {
		return pictures.size
	}
	
	override fun onBindViewHolder(holder: AlbumHolder, position: Int) {
		val item = pictures[position]
		
		if(item.typeFin != null) {
			holder.endText.visibility = View.VISIBLE
			// Unknown typeFin values yield null, which leaves the end label visible but empty.
			val text: String? = when (item.typeFin) {
				"positive" -> mContext.getString(R.string.positive_end)
				"negative" -> mContext.getString(R.string.negative_end)
				"neutral" -> mContext.getString(R.string.neutral_end)
				else -> null
			}
			
			holder.endText.text = text
		} else {
			holder.endText.visibility = View.GONE
		}
		
		holder.name.text = mContext.getString(R.string.chapiter, item.episode.number)
		
		// Locked items drop the click listener and the image, so a recycled view shows no earlier
		// illustration or action.
		if(item.isLocked) {
			holder.padlock.visibility = View.VISIBLE
			holder.illu.setOnClickListener(null)
			holder.illu.setImageDrawable(null)
		} else {
			// Fetches the picture from the web/normal set by format, id, security and version, and
			// shows it without a fade.
			ImageHandler.getSharedInstance(mContext)
				.load(
					ImageHandler.formatedJPG(
						ImageHandler.ImageMLType.PICTURE,
						"web/normal",
						item.format,
						item.id,
						item.security,
						item.version
					)
				)
				.noFade()
				.into(holder.illu)
			
			holder.illu.setOnSingleClickListener {
				onIlluClick(item)
			}
			holder.padlock.visibility = View.GONE
		}
	}
	
	inner class AlbumHolder(view: View) : RecyclerView.ViewHolder(view) {
		val endText: TextView = view.findViewById(R.id.journal_illu_end)
		val name: TextView = view.findViewById(R.id.journal_illu_name)
		val illu: ImageView = view.findViewById(R.id.journal_illu_img)
		val padlock: ImageView = view.findViewById(R.id.journal_illu_lock)
	}
}
