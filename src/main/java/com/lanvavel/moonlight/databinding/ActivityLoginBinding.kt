/*
 * Binds activity_login, which has no variables, so bind does nothing and setVariable is inherited
 * unchanged. inflate is the typed entry point through DataBindingUtil.
 */
package com.lanvavel.moonlight.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import com.lanvavel.moonlight.R

/** activity_login: no variables; its buttons call LoginActivity through android:onClick. */
class ActivityLoginBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {

    override fun bind() = Unit

    companion object {
        /**
         * The result has this type because DataBinderMapperImpl builds an ActivityLoginBinding for
         * activity_login.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityLoginBinding =
            DataBindingUtil.inflate(inflater, R.layout.activity_login, parent, attachToParent)
    }
}
