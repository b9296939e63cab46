/*
 * Shows the credits and scrolls them linearly to the bottom. Touching the list stops the scroll,
 * and releasing it resumes the scroll after 3 s. Becoming visible resumes it after 1.5 s, and
 * hiding stops it. The running animator and the pending delayed start are the only shared state,
 * and every path that starts or stops scrolling cancels both first.
 */
package com.lanvavel.moonlight.fragments.option

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ScrollView
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.PopupFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CreditFragment : PopupFragment(isPreloadedPopup = true) {
    private var animator: ValueAnimator? = null
    private var animatorJob: Job? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addView(R.layout.fragment_menu_credits)

        setupNavigationButtons(NavigationButtonsConfiguration.CLOSE_ALL_AND_PREVIOUS)

        // Returning false lets the ScrollView still handle the touch, so the user can scroll by
        // hand between automatic runs.
        this.view!!.findViewById<ScrollView>(R.id.credit_scroll).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    animator?.cancel()
                    animatorJob?.cancel()
                }

                MotionEvent.ACTION_UP -> {
                    // This runs on the main dispatcher because startScrollAnimation touches views.
                    // The job is kept so the next touch, a hide or view destruction can cancel the
                    // pending start.
                    animatorJob = GlobalScope.launch(Dispatchers.Main) {
                        delay(3000)
                        startScrollAnimation()
                    }
                }
            }

            false
        }
    }

    private fun startScrollAnimation() {
        animator?.cancel()

        val creditsContent = view!!.findViewById<ScrollView>(R.id.credit_scroll).getChildAt(0)
        val contentHeight = creditsContent.height

        // The scroll starts from the current scrollY, so it resumes where the user left off, and
        // it runs toward the content's full height.
        animator = ValueAnimator.ofInt(view!!.findViewById<ScrollView>(R.id.credit_scroll).scrollY, contentHeight).apply {
            interpolator = LinearInterpolator()

            addUpdateListener { animation ->
                this@CreditFragment.view!!.findViewById<ScrollView>(R.id.credit_scroll)?.let {
                    // A non-Int animated value falls back to 0.
                    it.scrollY = animation.animatedValue as? Int ?: 0
                }
            }

            // The duration is 10 ms per pixel of content height, whatever the start position. For
            // example, 2000 px of content gives 20 s, so resuming from scrollY 1500 covers the
            // last 500 px in those 20 s.
            duration = contentHeight * 10L
            start()
        }
    }

    override fun onDestroyView() {
        // The scroll and a pending start read the view, so they stop with it; showing the new
        // view starts them again.
        animator?.cancel()
        animatorJob?.cancel()
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (hidden) {
            animator?.cancel()
            animatorJob?.cancel()
        } else {
            // post queues the delayed start on the ScrollView's message queue instead of launching
            // it directly from the visibility callback.
            view!!.findViewById<ScrollView>(R.id.credit_scroll).post {
                animatorJob = GlobalScope.launch(Dispatchers.Main) {
                    delay(1500)
                    startScrollAnimation()
                }
            }
        }
    }
}
