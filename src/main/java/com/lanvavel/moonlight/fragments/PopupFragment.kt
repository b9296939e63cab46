/*
 * Base fragment that wraps subclass content in a shared popup layout with three navigation image
 * buttons: close-all, previous and close-one. It preloads an interstitial in onCreate and shows it
 * on attach when hasInterstitialAd is set. Each button click first runs an optional extra
 * listener, then notifies the host context if it implements OnPopupListener. The helpers use
 * requireView, so subclasses may call addView and setupNavigationButtons only once onCreateView
 * has returned the view.
 */
package com.lanvavel.moonlight.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.ApplicationActivity
import com.lanvavel.moonlight.activities.BaseActivity
import com.lanvavel.moonlight.services.InterstitialService
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import org.koin.android.ext.android.inject

abstract class PopupFragment(isPreloadedPopup: Boolean = false, isClosableOnBack: Boolean = true, hasInterstitialAd: Boolean = true) : Fragment() {

    /**
     * Values are bit flags tested with `and` in setupNavigationButtons; CLOSE_ALL_AND_PREVIOUS is
     * 1 or 4 = 5, so it shows previous and close-all but hides close-one, since 5 and 2 = 0.
     */
    enum class NavigationButtonsConfiguration(val flag: Int) {
        NONE(0),
        PREVIOUS(1),
        CLOSE_ONE(2),
        CLOSE_ALL(4),
        CLOSE_ALL_AND_PREVIOUS(PREVIOUS.flag or CLOSE_ALL.flag)
    }

    lateinit var contentView: ViewGroup
        protected set

    private val interstitialService: InterstitialService by inject()
    /**
     * Only subclasses can change this after the constructor sets it in init.
     */
    var isPreloadedPopup: Boolean = false
        protected set
    var isClosableOnBack: Boolean = true
    var hasInterstitialAd: Boolean = true

    /**
     * These callbacks are run by the listener attached in onCreateAnimation and do nothing by
     * default.
     */
    var onAnimationEnd: () -> Unit = { }
    var onAnimationStart: () -> Unit = { }
    var onAnimationRepeat: () -> Unit = { }
    var onPopupClose: (String) -> Unit = { }

    private var mSubView: View? = null

    /**
     * The constructor parameters share the property names, so `this.` is what makes these
     * assignments target the properties.
     */
    init {
        this.isPreloadedPopup = isPreloadedPopup
        this.hasInterstitialAd = hasInterstitialAd
        this.isClosableOnBack = isClosableOnBack
    }

    /**
     * The cast throws if the fragment is detached or hosted by another activity type.
     */
    val appActivity: ApplicationActivity
        get() = activity as ApplicationActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        interstitialService.preload()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        retainInstance = true
        contentView = inflater.inflate(R.layout.fragment_popup, container, false) as ViewGroup
        // Consuming every touch stops touches from reaching views beneath the popup.
        contentView.setOnTouchListener { _, _ -> true }
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            requireView().findViewById<ImageView>(R.id.popup_close_all).let {
                ViewCompat.setElevation(it, 10f)
            }

        // Passing null gives the default behaviour, where each button only notifies the host.
        setPopupCloseAll(null)
        setPopupClosePrevious(null)
        setPopupCloseOne(null)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (hasInterstitialAd)
            interstitialService.show()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The keyboard is hidden only when the popup becomes hidden, not when it is shown again.
        if (!hidden) return
        (activity as? ApplicationActivity)?.hideKeyboard(contentView)
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Without an animation resource or a context it falls back to the default; otherwise the
        // callback properties are read when each event fires, so later reassignment still takes
        // effect.
        if (nextAnim == 0 || context == null) return super.onCreateAnimation(transit, enter, nextAnim)

        return AnimationUtils.loadAnimation(context, nextAnim).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) = onAnimationRepeat.invoke()
                override fun onAnimationEnd(animation: Animation?) = onAnimationEnd.invoke()
                override fun onAnimationStart(animation: Animation?) = onAnimationStart.invoke()
            })
        }
    }

    /**
     * The buttons reach this through the fragment's context, so the host activity must implement
     * it; otherwise a click only runs the optional listener.
     */
    interface OnPopupListener {
        fun addPopupOnFragment(popup: PopupFragment, tag: String = "", withAnimation: BaseActivity.AnimationType = BaseActivity.AnimationType.NONE)
        fun closeButtonAction(tag: String?)
        fun onPopupPrevious(tag: String?)
    }

    /**
     * Close-all sends a null tag to the host, unlike the other two buttons.
     */
    protected fun setPopupCloseAll(listener: View.OnClickListener?) {
        requireView().findViewById<ImageView>(R.id.popup_close_all).setOnSingleClickListener {
            listener?.onClick(it)
            (context as? OnPopupListener)?.closeButtonAction(null)
        }
    }

    protected fun setPopupClosePrevious(listener: View.OnClickListener?) {
        requireView().findViewById<ImageView>(R.id.popup_previous).setOnSingleClickListener {
            listener?.onClick(it)
            (context as? OnPopupListener)?.onPopupPrevious(this.tag)
        }
    }

    /**
     * This forwards the same onPopupPrevious call as the previous button, so the host receives
     * identical calls from both.
     */
    protected fun setPopupCloseOne(listener: View.OnClickListener?) {
        requireView().findViewById<ImageView>(R.id.popup_close_one).setOnSingleClickListener {
            listener?.onClick(it)
            (context as? OnPopupListener)?.onPopupPrevious(this.tag)
        }
    }

    protected fun addView(resId: Int) {
        // Inflating into contentView returns contentView; the new sub view is its last child.
        View.inflate(context, resId, contentView)
        addView(contentView.getChildAt(contentView.childCount - 1))
    }

    /**
     * This does not attach the view; callers pass a view already inside contentView, then the
     * buttons are raised so the content cannot cover them.
     */
    protected fun addView(view: View) {
        mSubView = view
        requireView().findViewById<ImageView>(R.id.popup_close_all).bringToFront()
        requireView().findViewById<ImageView>(R.id.popup_previous).bringToFront()
        requireView().findViewById<ImageView>(R.id.popup_close_one).bringToFront()
    }

    /**
     * Being a member extension, this can only be called where a PopupFragment is in scope, and it
     * asks the activity to reload the receiver popup.
     */
    fun <T : PopupFragment> T.reload() {
        appActivity.reloadPopup(this)
    }

    /**
     * For example, PREVIOUS (1) shows only the previous button and NONE (0) hides all three.
     */
    protected fun setupNavigationButtons(configuration: NavigationButtonsConfiguration) {
        requireView().findViewById<ImageView>(R.id.popup_previous)?.apply {
            this.visibility = if ((configuration.flag and NavigationButtonsConfiguration.PREVIOUS.flag) != 0) View.VISIBLE else View.GONE
        }
        requireView().findViewById<ImageView>(R.id.popup_close_all)?.apply {
            this.visibility = if ((configuration.flag and NavigationButtonsConfiguration.CLOSE_ALL.flag) != 0) View.VISIBLE else View.GONE
        }
        requireView().findViewById<ImageView>(R.id.popup_close_one)?.apply {
            this.visibility = if ((configuration.flag and NavigationButtonsConfiguration.CLOSE_ONE.flag) != 0) View.VISIBLE else View.GONE
        }
    }
}
