/*
 * Serves the data binding runtime two lookups: a layout resource id to the binding built on that
 * layout's root view, and a variable id back to its BR name. The multi-root lookup and the tag
 * lookup report nothing, so every binding comes from the single-view getDataBinder.
 */
package androidx.databinding

import android.view.View
import com.lanvavel.moonlight.BR
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.databinding.ActivityLoginBinding
import com.lanvavel.moonlight.databinding.FragmentAccountBinding
import com.lanvavel.moonlight.databinding.FragmentAccountEmailBinding
import com.lanvavel.moonlight.databinding.FragmentAccountPasswordBinding
import com.lanvavel.moonlight.databinding.FragmentBankBinding
import com.lanvavel.moonlight.databinding.FragmentConfirmIntroReplayBinding
import com.lanvavel.moonlight.databinding.FragmentPopupPromptStorylineEndBinding
import com.lanvavel.moonlight.databinding.FragmentPopupWalletEmptyBinding

/**
 * The mapper DataBindingUtil loads by this name: gives each bound layout its hand-written binding
 * in com.lanvavel.moonlight.databinding.
 */
class DataBinderMapperImpl : DataBinderMapper() {

    /**
     * Each branch passes the same component and root view on unchanged. Any layout id not listed,
     * 0 included, gives null.
     */
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? = when (layoutId) {
        R.layout.activity_login -> ActivityLoginBinding(component, view)
        R.layout.fragment_account -> FragmentAccountBinding(component, view)
        R.layout.fragment_account_email -> FragmentAccountEmailBinding(component, view)
        R.layout.fragment_account_password -> FragmentAccountPasswordBinding(component, view)
        R.layout.fragment_bank -> FragmentBankBinding(component, view)
        R.layout.fragment_confirm_intro_replay -> FragmentConfirmIntroReplayBinding(component, view)
        R.layout.fragment_popup_prompt_storyline_end -> FragmentPopupPromptStorylineEndBinding(component, view)
        R.layout.fragment_popup_wallet_empty -> FragmentPopupWalletEmptyBinding(component, view)
        else -> null
    }

    // Every bound layout has a single root view.
    override fun getDataBinder(component: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? = null

    // The layouts carry no "layout/..." tags.
    override fun getLayoutId(tag: String?) = 0

    /**
     * Scans BR's public fields for an int whose value equals localId and returns that field's
     * name. For example, 4 gives "fragment", and an id with no constant gives null. The type test
     * skips the object's INSTANCE field, whose type is BR, so getInt is never called on it.
     */
    override fun convertBrIdToString(localId: Int): String? =
        BR::class.java.fields.firstOrNull { it.type == Int::class.javaPrimitiveType && it.getInt(null) == localId }?.name
}
