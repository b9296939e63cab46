/*
 * Builds a support popup where the user picks a contact question from a spinner and types a
 * message, then sends both through the support view model. The spinner starts with one placeholder
 * entry and is rebuilt whenever FAQ data arrives, keeping the placeholder first and adding only
 * questions flagged for contact. The selected question id and the message text together decide
 * whether the send button is enabled, and this is checked again on every selection change and text
 * edit. A successful send replaces the popup with a success message, resets the view model and
 * clears the message field.
 */
package com.lanvavel.moonlight.fragments.option

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.ApplicationActivity
import com.lanvavel.moonlight.adapters.SupportAdapter
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.fragments.alert.MessageFragment
import com.lanvavel.moonlight.models.entities.Question
import com.lanvavel.moonlight.models.viewmodels.FaqViewModel
import com.lanvavel.moonlight.models.viewmodels.SupportViewModel
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import com.lanvavel.moonlight.views.ClosableSpinner
import org.koin.androidx.viewmodel.ext.android.viewModel

class SupportFragment : PopupFragment(true), AdapterView.OnItemSelectedListener {

    private val mFaqViewModel: FaqViewModel by viewModel()
    private val mSupportViewModel: SupportViewModel by viewModel()
    private lateinit var adapter: SupportAdapter

    /**
     * Id of the chosen question; it is null while the placeholder (id -1) or nothing is selected,
     * which keeps the send button disabled.
     */
    private var mSelectedItem: Int? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addView(R.layout.fragment_support)
        setupNavigationButtons(NavigationButtonsConfiguration.CLOSE_ALL_AND_PREVIOUS)

        requireView().findViewById<ClosableSpinner>(R.id.support_question).onItemSelectedListener = this
        requireView().findViewById<EditText>(R.id.support_message).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = updateSendButton()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        // The placeholder with id -1 is shown until FAQ data arrives, so the spinner is never
        // empty.
        adapter = SupportAdapter(requireContext(), arrayOf(Question(-1, -1, getString(R.string.support_selector), "", "", false, false, false, false)))
        requireView().findViewById<ClosableSpinner>(R.id.support_question).adapter = adapter
        mFaqViewModel.data.observe(this) { data ->
            val questions = mutableListOf(Question(-1, -1, getString(R.string.support_selector), "", "", false, false, false, false))
            // Flattens the questions of every FAQ group and keeps only those with contact set,
            // placing them after the placeholder at index 0.
            questions.addAll(data.flatMap { data -> data.questions }.filter { question -> question.contact })
            adapter = SupportAdapter(requireContext(), questions.toTypedArray())
            requireView().findViewById<ClosableSpinner>(R.id.support_question).adapter = adapter
            // Open the drop-down below the spinner once it has been measured
            requireView().findViewById<ClosableSpinner>(R.id.support_question).post { requireView().findViewById<ClosableSpinner>(R.id.support_question).dropDownVerticalOffset = requireView().findViewById<ClosableSpinner>(R.id.support_question).measuredHeight }
        }
        mSupportViewModel.messageSuccess.observe(this) { success ->
            if (success) {
                val message = getString(R.string.support_message_sent)
                val messageFragment = MessageFragment.newInstance(message, MessageFragment.MessageType.SUCCESS)
                (activity as? ApplicationActivity)?.replacePopup(messageFragment)
                // Resetting keeps the same success value from being handled again; clearing the
                // field afterwards fires the text watcher, which disables the button because the
                // text is now blank.
                mSupportViewModel.reset()
                requireView().findViewById<EditText>(R.id.support_message).text.clear()
            }
        }

        requireView().findViewById<Button>(R.id.support_action).setOnSingleClickListener {
            val message = requireView().findViewById<EditText>(R.id.support_message).text.toString()
            // With no real question selected the click does nothing, although the button is
            // normally disabled in that case anyway.
            mSelectedItem?.let { question -> mSupportViewModel.addQuestion(question, message) }
        }
        updateSendButton()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        mSelectedItem = null
        updateSendButton()
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = adapter.getItem(position)
        // Selecting position 0 returns the placeholder, whose id of -1 becomes null here rather
        // than being stored.
        mSelectedItem = item?.id.takeIf { it != -1 }
        updateSendButton()
    }

    private fun updateSendButton() {
        // Enabled only when a real question is chosen and the message is not all whitespace; for
        // example, a message of "  " keeps it disabled.
        requireView().findViewById<Button>(R.id.support_action).isEnabled = mSelectedItem != null && !requireView().findViewById<EditText>(R.id.support_message).text.isBlank()
    }

    override fun onPause() {
        // Closes the spinner before the fragment pauses.
        requireView().findViewById<ClosableSpinner>(R.id.support_question).close()
        super.onPause()
    }

}
