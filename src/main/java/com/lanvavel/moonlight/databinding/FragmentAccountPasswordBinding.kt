/*
 * Binds fragment_account_password, a form with no variables. It exposes the old, new and
 * confirmation password fields and the submit button, each found once on the root, so the holder
 * of the binding reads them directly. bind has nothing to update.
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

/** fragment_account_password: the password change form. */
class FragmentAccountPasswordBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    /**
     * Looked up in the constructor, so every field is available as soon as inflate returns.
     */
    val accountPasswordOld: ValidatableEditText = root.findViewById(R.id.account_password_old)
    val accountPasswordNew: ValidatableEditText = root.findViewById(R.id.account_password_new)
    val accountPasswordConfirm: ValidatableEditText = root.findViewById(R.id.account_password_confirm)
    val accountPasswordButton: Button = root.findViewById(R.id.account_password_button)

    override fun bind() = Unit

    companion object {
        /**
         * DataBinderMapperImpl maps fragment_account_password to this class, which gives inflate
         * its return type.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentAccountPasswordBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_account_password, parent, attachToParent)
    }
}
