/*
 * Extension helpers for validating names and emails, observing LiveData once, RxJava thread
 * switching, map and view lookups, and showing and closing popup fragments. alertSelf and
 * closeSelf work as a pair: a popup is added under its class name as the tag, and a preloaded one
 * is only hidden on close, so a later alertSelf finds it by that tag and shows it again instead of
 * adding a second copy.
 */
package com.lanvavel.moonlight.utils

import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.fragments.PopupFragment
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.NoSuchElementException

/**
 * Both the 3–30 length rule and the letters-or-spaces rule must hold: "Ann Marie" passes, while
 * "Jo" and "Anne-Marie" fail.
 */
fun String.isValidFirstname(): Boolean {
    return this.isFirstnameValidLength() && this.isFirstnameValidChar()
}

fun String.isFirstnameValidLength(): Boolean {
    return (3 <= this.length && 30 >= this.length)
}

fun String.isFirstnameValidChar(): Boolean {
    // \p{L} matches any Unicode letter, so accented names pass, but digits, hyphens and
    // apostrophes do not.
    return this.matches("[\\p{L} ]+".toRegex())
}

/**
 * The emptiness check short-circuits before the platform email pattern runs.
 */
fun String.isValidEmail(): Boolean = this.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * The wrapper is registered with observeForever, so it has no lifecycle owner and stays registered
 * until the first value arrives.
 */
fun <T> LiveData<T>.observeOnce(observer: Observer<T>) {
    observeForever(object : Observer<T> {
        override fun onChanged(t: T?) {
            observer.onChanged(t)
            // Removing the wrapper, not the caller's observer, is what makes the delivery happen
            // once.
            removeObserver(this)
        }
    })
}

/**
 * Subscription work runs on RxJava's one shared single thread, so every Single using this is
 * serialized, and results arrive on the Android main thread.
 */
fun <T> Single<T>.schedulers(): Single<T> {
    return this
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Scans entries linearly and returns the first match in HashMap iteration order, which is
 * unspecified when several keys share the value.
 */
fun <A,B> HashMap<A,B>.getKey(value: B): A {
    for (entry in this.entries) {
        if (entry.value == value) {
            return entry.key
        }
    }
    throw NoSuchElementException("Collection contains no element matching the value.")
}

val<A,B> Pair<A,B>.id
    get() = this.first

val<A,B> Pair<A,B>.security
    get() = this.second

/**
 * Depth-first search: a child's matching descendants are added before the child itself, and the
 * root's own tag is not checked.
 */
fun getViewsByTag(root: ViewGroup, tag: String?): ArrayList<View> {
    val views: ArrayList<View> = ArrayList<View>()
    val childCount: Int = root.childCount
    for (i in 0 until childCount) {
        val child: View = root.getChildAt(i)
        if (child is ViewGroup) {
            views.addAll(getViewsByTag(child, tag))
        }
        val tagObj: Any? = child.getTag()
        if (tagObj != null) {
            // Views with a null tag are skipped, and a tag matches only when it is equal to the
            // given String.
            if (tagObj == tag) {
                views.add(child)
            }
        }
    }
    return views
}

inline fun View.setOnSingleClickListener(crossinline onSafeClick: (View) -> Unit) {
    setOnClickListener(SingleClickListener {
        onSafeClick(it)
    })
}

inline fun <T ,R> T.otherwise(block: T.() -> R): R {
    return block(this)
}

/**
 * Returns the view's size widened or heightened so that width over height equals the reference
 * ratio.
 */
val View.realBackgroundSize
    get(): Pair<Int, Int> {
        val refWidth: Int = this.width
        val refHeight: Int = this.height
        val widthRatio = this.width.toFloat() / this.height
        val referenceRatio = 1.4814814814814814814814814814815f

        var newWidth = refWidth
        var newHeight = refHeight

        if (widthRatio > referenceRatio) {
            // The view is too wide, so the height grows: a 1000x500 view gives 1000x675, and
            // 1000/675 ≈ 1.4815.
            newHeight = (this.width * 0.675f).toInt()
        } else if (widthRatio < referenceRatio) {
            // The view is too tall, so the width grows: a 500x500 view gives 740x500.
            newWidth = (referenceRatio * this.height).toInt()
        }
        return Pair(newWidth, newHeight)
    }

fun PopupFragment.alertSelf(context: AppCompatActivity): PopupFragment {
    val fm: FragmentManager = context.supportFragmentManager

    // A preloaded popup of the same class, already added under its class-name tag, is shown
    // again and returned in place of adding this instance.
    fm.fragments.find { //fix for preloaded popup
        it.tag == this::class.java.name && it is PopupFragment && it.isPreloadedPopup
    }?.let { fragment ->
        context.supportFragmentManager.apply {
            beginTransaction().apply {
                show(fragment)
                commit()
            }
        }
        return fragment as PopupFragment
    }

    val transaction: FragmentTransaction = context.supportFragmentManager.beginTransaction()
    // The class name used as the tag is what the preloaded lookup above searches for.
    transaction.add(android.R.id.content, this, this::class.java.name)
    transaction.commitAllowingStateLoss()
    return this
}

/**
 * The JVM name avoids a clash with the extension above, which compiles to a static alertSelf with
 * the same parameters.
 */
@JvmName("alertPopup")
fun alertSelf(popup: PopupFragment, context: AppCompatActivity): PopupFragment = popup.alertSelf(context)

fun PopupFragment.closeSelf(context: AppCompatActivity) {
    val transactionManager: FragmentTransaction = context.supportFragmentManager.beginTransaction()
    // Hiding keeps a preloaded popup in the FragmentManager under its tag, so alertSelf can show
    // it again; any other popup is removed.
    if (this != null && this.isPreloadedPopup) {
        transactionManager.hide(this)
    } else {
        transactionManager.remove(this)
    }
    transactionManager.commitAllowingStateLoss()
}
