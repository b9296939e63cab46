/*
 * A popup collects an email address, enables its confirm button only while the field passes its
 * validations, and asks the shared SessionViewModel to send a forgotten-password request.
 * newInstance puts the title, hint and button label into the arguments, onCreate reads them back,
 * and onViewCreated applies them to the popup's views and wires the text watcher and click
 * listener. On submit, validateMail checks the address again. If it is valid, it registers a
 * one-shot observer on forgottenPasswordSuccess before calling forgottenPassword. If not, it sets
 * errorMessage.
 */
package com.lanvavel.moonlight.fragments.session

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.fragments.alert.MessageFragment
import com.lanvavel.moonlight.models.viewmodels.SessionViewModel
import com.lanvavel.moonlight.utils.isValidEmail
import com.lanvavel.moonlight.utils.observeOnce
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import com.lanvavel.moonlight.views.ValidatableEditText
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ForgottenPasswordFragment : PopupFragment() {

    private val mSessionViewModel: SessionViewModel by sharedViewModel()

    /**
     * A null or empty value hides the error text, and any other value shows it. Because the setter
     * calls requireView, it must only be assigned while the fragment's view exists.
     */
    private var errorMessage: String? = null
        set(value) {
            field = value
            if (value.isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.popup_edit_error).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.popup_edit_error).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.popup_edit_error).text = errorMessage
            }
        }

    private var title: String = ""
    private var hint: String = ""
    private var buttonName: String = ""
    /**
     * This is public and is only read in onViewCreated, so a new value must be set before the view
     * is created to have any effect.
     */
    var inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_HINT = "hint"
        private const val ARG_BUTTON_NAME = "button"

        fun newInstance(
            title: String = "",
            hint: String = "",
            buttonName: String = "") = ForgottenPasswordFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_HINT, hint)
                putString(ARG_BUTTON_NAME, buttonName)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the fragment is built without arguments, all three fields keep their empty
        // defaults. A missing key also falls back to "".
        arguments?.let {
            title = it.getString(ARG_TITLE) ?: ""
            hint = it.getString(ARG_HINT) ?: ""
            buttonName = it.getString(ARG_BUTTON_NAME) ?: ""
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addView(R.layout.fragment_forgotten_password)
        setupNavigationButtons(NavigationButtonsConfiguration.PREVIOUS)

        // An empty title hides the title view rather than showing a blank line.
        if (title.isEmpty()) {
            requireView().findViewById<TextView>(R.id.popup_title).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.popup_title).text = title
        }

        if (hint.isNotEmpty()) {
            requireView().findViewById<ValidatableEditText>(R.id.popup_edit).hint = hint
        }

        // An empty label falls back to the validate string, so the button is never left without
        // text.
        if (buttonName.isNotEmpty()) {
            requireView().findViewById<Button>(R.id.popup_valid).text = buttonName
        } else {
            requireView().findViewById<Button>(R.id.popup_valid).text = getString(R.string.validate)
        }

        requireView().findViewById<ValidatableEditText>(R.id.popup_edit).inputType = inputType

        // Adds the email check to the field's validations. The watcher below reads isChecked after
        // every edit and uses it to enable or disable the confirm button.
        requireView().findViewById<ValidatableEditText>(R.id.popup_edit).validations.add(
            { it.isValidEmail() }
        )

        requireView().findViewById<ValidatableEditText>(R.id.popup_edit).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    requireView().findViewById<Button>(R.id.popup_valid).isEnabled =
                        requireView().findViewById<ValidatableEditText>(R.id.popup_edit).isChecked
                }

            }
        )

        requireView().findViewById<Button>(R.id.popup_valid).setOnSingleClickListener {
            validateMail()
        }
    }

    private fun validateMail() {
        val email: String = requireView().findViewById<ValidatableEditText>(R.id.popup_edit).text.toString()

        // The address is checked again here. An invalid address leaves the request unsent and
        // shows the email_invalid message through errorMessage.
        if (email.isValidEmail()) {
            // The observer is registered before the request starts, so an emission caused by
            // forgottenPassword is not missed. The emitted Boolean is not inspected: any value
            // shows the success message.
            mSessionViewModel.forgottenPasswordSuccess.observeOnce(
                Observer<Boolean> {
                    appActivity.showFragment(
                        MessageFragment.newInstance(
                            getString(R.string.forgotten_email_message),
                            MessageFragment.MessageType.SUCCESS
                        )
                    )
                }
            )
            mSessionViewModel.forgottenPassword(
                email
            )
        } else {
            errorMessage = getString(R.string.email_invalid)
        }
    }
}
