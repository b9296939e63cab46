/*
 * Builds a titled message from the arguments set by newInstance. The type picks the default title
 * and the title color, the message fills the body, and closeable decides both back handling and
 * whether the button exists. The click listener is held in a field set through setOnClickListener,
 * not in the arguments, so a recreated fragment runs the empty default.
 */
package com.lanvavel.moonlight.fragments.alert

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.utils.setOnSingleClickListener

/**
 * Success or error message. Its button runs the click listener, then closes it like the close
 * button does (so onPopupClose runs); a message that is not closeable has neither.
 */
class MessageFragment : PopupFragment() {

    /**
     * Each type pairs a title string with a color resource, and both are applied to the title.
     */
    enum class MessageType(val titleId: Int, val colorId: Int) {
        SUCCESS(R.string.message_title_success, R.color.valid),
        ERROR(R.string.message_title_error, R.color.invalid)
    }

    private var onClickListener: () -> Unit = {}

    /**
     * Returns this so that the call can be chained on newInstance.
     */
    fun setOnClickListener(listener: () -> Unit): MessageFragment {
        onClickListener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read in onCreate, before onViewCreated uses it to choose the buttons.
        isClosableOnBack = requireArguments().getBoolean(ARG_CLOSEABLE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addView(R.layout.fragment_message)

        val arguments = requireArguments()
        // The type is stored by name and restored with valueOf; newInstance always sets it.
        val type = MessageType.valueOf(arguments.getString(ARG_TYPE)!!)
        view.findViewById<TextView>(R.id.message_title).apply {
            text = arguments.getString(ARG_TITLE) ?: getString(type.titleId)
            setTextColor(resources.getColor(type.colorId))
        }
        view.findViewById<TextView>(R.id.message_text).text = arguments.getString(ARG_MESSAGE)

        val button = view.findViewById<Button>(R.id.message_button)
        if (isClosableOnBack) {
            setupNavigationButtons(NavigationButtonsConfiguration.CLOSE_ONE)
            button.setOnSingleClickListener {
                // The listener runs first; when the activity is not an OnPopupListener, only the
                // listener runs and the popup stays open.
                onClickListener()
                (activity as? OnPopupListener)?.onPopupPrevious(tag)
            }
        } else {
            setupNavigationButtons(NavigationButtonsConfiguration.NONE)
            // A message that cannot be closed has no button at all, not just a disabled one.
            button.visibility = View.GONE
        }
    }

    companion object {
        private const val ARG_MESSAGE = "message"
        private const val ARG_TYPE = "type"
        private const val ARG_TITLE = "title"
        private const val ARG_CLOSEABLE = "closeable"

        /** A null title shows the type's own title. */
        fun newInstance(message: String?, type: MessageType, title: String? = null, isCloseable: Boolean = true) =
            MessageFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_MESSAGE, message)
                    putString(ARG_TYPE, type.name)
                    putString(ARG_TITLE, title)
                    putBoolean(ARG_CLOSEABLE, isCloseable)
                }
            }
    }
}
