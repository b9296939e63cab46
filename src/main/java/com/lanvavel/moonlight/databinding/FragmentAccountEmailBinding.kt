/*
 * Binds fragment_account_email, a form with no variables. It exposes the new e-mail, confirmation
 * and password fields and the submit button, each found once on the root, so whoever holds the
 * binding reads them without further lookups. bind has nothing to set.
 */
package com.lanvavel.moonlight.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.views.ValidatableEditText

/** fragment_account_email: the e-mail change form. */
class FragmentAccountEmailBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    /**
     * Found in the constructor, so each one is ready as soon as inflate returns.
     */
    val accountEmailNew: ValidatableEditText = root.findViewById(R.id.account_email_new)
    val accountEmailConfirm: ValidatableEditText = root.findViewById(R.id.account_email_confirm)
    val accountEmailPassword: ValidatableEditText = root.findViewById(R.id.account_email_password)
    val accountEmailButton: Button = root.findViewById(R.id.account_email_button)

    override fun bind() = Unit

    companion object {
        /**
         * DataBindingUtil asks DataBinderMapperImpl, which builds this class for
         * fragment_account_email.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentAccountEmailBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_account_email, parent, attachToParent)
    }
}
