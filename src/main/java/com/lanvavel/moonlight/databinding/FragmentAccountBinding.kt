/*
 * Binds fragment_account to a PlayerData and an AccountFragment. The constructor finds the views
 * once and routes each button to the fragment. On every call, bind registers the player's
 * observableSession under id 0, then reads the session and sets the avatar, first name, e-mail,
 * and which account actions are visible. Both variables are held through the variable delegate, so
 * setVariable and direct assignment share one store.
 */
package com.lanvavel.moonlight.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import com.lanvavel.moonlight.BR
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.account.AccountFragment
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.utils.NpcResourceResolver

/**
 * fragment_account: the player's avatar, first name and e-mail, and the account actions, shown
 * by registration and Facebook state. It follows mPlayerData.observableSession.
 */
class FragmentAccountBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root, 1) {
    var mPlayerData: PlayerData? by variable(null)
    var context: AccountFragment? by variable(null)

    private val avatar: ImageView = root.findViewById(R.id.account_avatar)
    private val name: TextView = root.findViewById(R.id.account_name)
    private val email: TextView = root.findViewById(R.id.account_email_text)
    private val register: View = root.findViewById(R.id.account_register_button)
    private val emailChange: View = root.findViewById(R.id.account_email_change_button)
    private val passwordChange: View = root.findViewById(R.id.account_password_change_button)
    private val facebookLink: View = root.findViewById(R.id.account_facebook_link)
    private val facebookUnlink: View = root.findViewById(R.id.account_facebook_unlink)

    init {
        // Each listener reads context at click time, so a fragment set after construction still
        // gets the clicks. While context is null, a click does nothing.
        root.findViewById<View>(R.id.account_avatar_button).setOnClickListener { context?.openAccountAvatarFragment() }
        root.findViewById<View>(R.id.account_firstname_button).setOnClickListener { context?.openFirstnameFragment() }
        root.findViewById<View>(R.id.account_delete_button).setOnClickListener { context?.openDeleteAccountFragment() }
        register.setOnClickListener { context?.openRegisterFragment() }
        emailChange.setOnClickListener { context?.openAccountEmailFragment() }
        passwordChange.setOnClickListener { context?.openAccountPasswordFragment() }
        facebookLink.setOnClickListener { context?.linkFacebook() }
        facebookUnlink.setOnClickListener { context?.unlinkFacebook() }
    }

    override fun bind() {
        val player = mPlayerData
        // Called before the null check, so a cleared mPlayerData also passes null under id 0.
        updateLiveDataRegistration(0, player?.observableSession)
        // With no player, the views keep whatever they last showed.
        if (player == null) return
        val user = player.session.user
        // An avatar id absent from profileAvatarMap keeps the previous image.
        NpcResourceResolver.profileAvatarMap[user.player.avatar]?.let { avatar.setImageResource(it) }
        name.text = user.firstname
        email.text = player.getEmail()
        // Example: a registered player without Facebook sees the e-mail and password change
        // buttons and the Facebook link, but no register button. An unregistered one sees the
        // register button instead of the two change buttons.
        val registered = player.isRegistered()
        register.visibility = if (registered) View.GONE else View.VISIBLE
        emailChange.visibility = if (registered) View.VISIBLE else View.GONE
        passwordChange.visibility = if (registered) View.VISIBLE else View.GONE
        facebookLink.visibility = if (player.isFacebookUser()) View.GONE else View.VISIBLE
        facebookUnlink.visibility = if (player.isFacebookUser()) View.VISIBLE else View.GONE
    }

    /**
     * Any other id returns false and changes nothing. A value of the wrong type throws from the
     * cast.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        when (variableId) {
            BR.mPlayerData -> mPlayerData = value as PlayerData?
            BR.context -> context = value as AccountFragment?
            else -> return false
        }
        return true
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentAccountBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_account, parent, attachToParent)
    }
}
