/*
 * Binds fragment_bank: it holds freeAmount and marketing through the variable delegate, and each
 * bind copies freeAmount into the product_5 layout. freeAmount starts at 0, so product_5 receives
 * 0 until a value is set.
 */
package com.lanvavel.moonlight.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import com.lanvavel.moonlight.BR
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.viewmodels.MarketingViewModel
import com.lanvavel.moonlight.views.layouts.BankProductLayout

/** fragment_bank: the five products; freeAmount is what the free level (product_5) gives. */
class FragmentBankBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    var freeAmount: Int by variable(0)
    var marketing: MarketingViewModel? by variable(null)

    private val product5: BankProductLayout = root.findViewById(R.id.product_5)

    override fun bind() {
        // Only product_5 is held by this binding; it gets the amount on every bind.
        product5.freeAmount = freeAmount
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        when (variableId) {
            // freeAmount is a non-null Int, so a null value, or a value of any other type, throws
            // from this cast.
            BR.freeAmount -> freeAmount = value as Int
            BR.marketing -> marketing = value as MarketingViewModel?
            else -> return false
        }
        return true
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentBankBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_bank, parent, attachToParent)
    }
}
