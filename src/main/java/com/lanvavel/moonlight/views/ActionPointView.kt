/*
 * Shows the player's action points and bonus action points as a gauge and two labels, and opens
 * the bank screen when tapped. The point values live in the companion object, so every instance
 * shares them, and updateValues writes them and redraws. On creation, and whenever the view
 * becomes visible, it reloads the values from the player's wallet if one exists, then slides and
 * fades in or out.
 */
package com.lanvavel.moonlight.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.ApplicationActivity
import com.lanvavel.moonlight.fragments.bank.BankFragment
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.viewmodels.UserViewModel
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import org.koin.core.KoinComponent
import org.koin.core.get

class ActionPointView @JvmOverloads constructor(
        context: Context,
        attributeSet: AttributeSet? = null) : FrameLayout(context, attributeSet), KoinComponent {
    /**
     * Player data comes from Koin, so a PlayerData definition must be registered before this view
     * is inflated.
     */
    private val mPlayerData: PlayerData = get()

    companion object {
        private var mUserViewModel: UserViewModel? = null
        // These values are shared by all instances, so the last updateValues call on any view sets
        // what the others show on their next redraw.
        var actionPoint = 0
        var bonusPoint = 0

        fun setupObserver(userViewModel: UserViewModel) {
            this.mUserViewModel = userViewModel
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_action_point, this, true)

        mPlayerData.session.user.player.wallet?.apply {
            updateValues(actionPoints, bonusActionPoints)
        }
        // A single-click guard wraps the tap that opens BankFragment through the hosting
        // activity's alert.
        this.setOnSingleClickListener {
            val activity = this.context as ApplicationActivity?
            activity?.alert(BankFragment())
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            mPlayerData.session.user.player.wallet?.apply {
                updateValues(actionPoints, bonusActionPoints)
            }
            show()
        } else {
            hide()
        }
    }

    /**
     * The defaults keep the stored shared values, so a call with no arguments just redraws them.
     */
    fun updateValues(actionPoint: Int = ActionPointView.actionPoint, bonusPoint: Int = ActionPointView.bonusPoint) {
        ActionPointView.actionPoint = actionPoint
        ActionPointView.bonusPoint = bonusPoint
        this.refreshView()
    }

    private fun refreshView() {
        val fullGauge = this.findViewById<ImageView>(R.id.full_gauge)
        // Drawable levels run from 0 to 10000, so points are scaled to that range: 5 of 20 daily
        // points gives 5 * 10000 / 20 = 2500. The wallet must be non-null here, with a nonzero
        // maxDailyActionPoints.
        fullGauge.drawable.level = ((actionPoint * 10000) / mPlayerData.session.user.player.wallet!!.maxDailyActionPoints)
        val normalAp = this.findViewById<TextView>(R.id.normal_ap_text)
        normalAp.text = String.format(resources.getString(R.string.common_pa_bonus), actionPoint)
        // The bonus text gets a leading plus sign before the formatted count.
        this.findViewById<TextView>(R.id.bonus_ap_text).text = "+ " + String.format(resources.getString(R.string.common_pa), bonusPoint)
    }

    private fun show() {
        // Posting runs the animation on a later pass of the UI thread, so height is read then
        // rather than during the visibility change.
        this.post {
            // When shown, the view moves down by its own height and fades to full opacity. hide
            // moves it back to 0 and fades it out.
            this.animate().setDuration(500).translationY(this.height.toFloat()).alpha(1f).start()
        }
    }

    private fun hide() {
        this.post {
            this.animate().setDuration(500).translationY(0f).alpha(0f).start()
        }
    }
}
