/*
 * Shows one picture in a preloaded popup. Assigning `picture` reloads the image at once into the
 * illustration view of the popup's own layout, so the fragment's view must already exist when the
 * field is set.
 */
package com.lanvavel.moonlight.fragments.journal

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.models.entities.PictureData
import com.lanvavel.moonlight.utils.ImageHandler

class MenuJournalIllustrationFragment : PopupFragment(isPreloadedPopup = true) {
    /**
     * Each assignment runs loadIllu, including null. With null, the animation is cleared but
     * nothing is loaded, so the ImageView keeps whatever it showed before.
     */
    var picture: PictureData? = null
        set(value) {
            field = value
            loadIllu()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addView(R.layout.fragment_illustration)

        setupNavigationButtons(NavigationButtonsConfiguration.CLOSE_ONE)
    }

    private fun loadIllu() {
        val illuImg = view!!.findViewById<ImageView>(R.id.illu_img)
        illuImg.clearAnimation()

        picture?.let {
            // The image address is built from the picture's format, id, security and version with
            // the "web/normal" variant. noFade makes the image appear without a fade-in.
            ImageHandler.getSharedInstance(context!!)
                .load(ImageHandler.formatedJPG(ImageHandler.ImageMLType.PICTURE, "web/normal", it.format, it.id, it.security, it.version))
                .noFade()
                .into(view!!.findViewById<ImageView>(R.id.illu_img))
        }

    }
}
