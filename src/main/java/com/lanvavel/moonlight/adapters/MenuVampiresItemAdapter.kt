/*
 * Shows each PublicNpc as a row with an image and a name label, both chosen by NpcResourceResolver
 * from the NPC id and locked flag. Callers assign publicNpcs and onClickNpc from outside. Because
 * the list property has a plain setter, replacing it does not refresh the RecyclerView, so the
 * caller must notify the adapter itself.
 */
package com.lanvavel.moonlight.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.entities.Endings
import com.lanvavel.moonlight.models.entities.Npc
import com.lanvavel.moonlight.models.entities.PublicNpc
import com.lanvavel.moonlight.utils.NpcResourceResolver
import com.lanvavel.moonlight.utils.setOnSingleClickListener

class MenuVampiresItemAdapter :
    RecyclerView.Adapter<MenuVampiresItemAdapter.NpcHolder>() {
    /**
     * Item count and positions read this list directly, so each bound position must be a valid
     * index into it.
     */
    var publicNpcs: List<PublicNpc> = listOf()
    /**
     * The default handler ignores both arguments, so a click before a real handler is assigned
     * does nothing.
     */
    var onClickNpc: (Npc, Endings) -> Unit = { _, _ -> }

    /**
     * The two views are looked up once when the holder is created and are reused on every later
     * bind.
     */
    inner class NpcHolder(itemView: View, ) : RecyclerView.ViewHolder(itemView) {
        val img: ImageView = itemView.findViewById(R.id.npc_img)
        val name: TextView = itemView.findViewById(R.id.npc_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NpcHolder {
        return NpcHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_menu_vampires_item, parent, false)
        )
    }

    override fun getItemCount() = publicNpcs.size

    override fun onBindViewHolder(holder: NpcHolder, position: Int) {
        val npc = publicNpcs[position]
        // The first value of the pair is the portrait image and the second is the background for
        // the name label.
        val (imgResId, bgResId) = NpcResourceResolver.getMenuVampireAssets(npc.npc.id, npc.locked)
        holder.img.setImageResource(imgResId)
        holder.name.setBackgroundResource(bgResId)

        // Both branches set the text, so a recycled row never keeps the previous NPC's name.
        if(npc.locked) {
            holder.name.setText(R.string.vampires_not_available)
        } else {
            holder.name.text = npc.npc.name
        }
        // Only NPCs whose id is in Config.APP_DISPO get a click handler; the locked flag plays no
        // part here. Other rows drop the handler a recycled row may still hold.
        if(npc.npc.id in Config.APP_DISPO)
            holder.itemView.setOnSingleClickListener {
                // The lambda captures the npc from this bind, so a click reports the entry that
                // was bound last.
                onClickNpc(npc.npc, npc.endings)
            }
        else
            holder.itemView.setOnClickListener(null)
    }
}
