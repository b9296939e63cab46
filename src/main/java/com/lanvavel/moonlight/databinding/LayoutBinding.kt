/*
 * Maps ViewDataBinding's hooks onto a single dirty flag. Variables declared through variable, and
 * any registered LiveData change, set the flag and schedule a rebind. executeBindings clears the
 * flag and then calls the subclass's bind, so every change redraws the whole layout.
 */
package com.lanvavel.moonlight.databinding

import android.view.View
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

/**
 * Base of the hand-written bindings (there is no data binding compiler): one dirty flag, so a new
 * variable value or a LiveData change (registered with [updateLiveDataRegistration]) rebinds the
 * whole layout through [bind] on the next frame, as generated bindings do.
 */
abstract class LayoutBinding(component: DataBindingComponent?, root: View, liveDataCount: Int = 0) :
    ViewDataBinding(component, root, liveDataCount) {

    /**
     * Starts true, so a pending-bindings check reports work before any variable is set.
     */
    private var dirty = true

    init {
        // setRootTag ties this binding to its root view, and requestRebind schedules the first
        // bind with default variable values.
        setRootTag(root)
        requestRebind()
    }

    /** A variable whose every assignment schedules a rebind. */
    protected fun <T> variable(initial: T): ReadWriteProperty<Any?, T> =
        Delegates.observable(initial) { _, _, _ -> invalidateAll() }

    protected abstract fun bind()

    override fun executeBindings() {
        // Cleared before bind, so a change made during bind sets the flag again rather than being
        // lost.
        dirty = false
        bind()
    }

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings() = dirty

    /**
     * Returning true makes the base class schedule a rebind for any registered field or LiveData
     * change.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        dirty = true
        return true
    }

    /**
     * No variable id is known here; subclasses override this for their own ids.
     */
    override fun setVariable(variableId: Int, value: Any?) = false
}
