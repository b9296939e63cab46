/*
 * Asks for one first name field, and its arguments decide the path. The button is enabled only
 * while the field passes isValidFirstname, and a click checks the text again before acting. With
 * storyStarted false, the click calls SessionViewModel.fastRegister with the dialog price and
 * player group from RemoteConfigService. With storyStarted true, it calls
 * ProfileViewModel.setFirstname; on success the new name is copied into PlayerData's session and
 * AccountFragment opens in this popup's place. Both flags come from the arguments that newInstance
 * sets.
 */
package com.lanvavel.moonlight.fragments.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.CommonPopup
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.viewmodels.ProfileViewModel
import com.lanvavel.moonlight.models.viewmodels.SessionViewModel
import com.lanvavel.moonlight.services.firebase.RemoteConfigService
import com.lanvavel.moonlight.utils.isValidFirstname
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import com.lanvavel.moonlight.views.ValidatableEditText
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Asks for a valid first name. Before the player's story is started it signs the player up at once
 * (fast registration); afterwards it changes the player's first name and returns to the account.
 */
class FirstnameFragment : CommonPopup() {
    private val mSessionViewModel: SessionViewModel by sharedViewModel()
    private val mProfileViewModel: ProfileViewModel by sharedViewModel()
    private val mPlayerData: PlayerData by inject()

    /**
     * Read from the arguments on each access; requireArguments throws if the fragment was not
     * built by newInstance.
     */
    private val isStoryStarted get() = requireArguments().getBoolean(ARG_STORY_STARTED)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before onViewCreated picks the navigation buttons from it.
        isClosableOnBack = requireArguments().getBoolean(ARG_CANCELABLE)
    }

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_firstname, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Replaces the close-all and previous buttons that CommonPopup set in its own
        // onViewCreated; a popup that cannot be cancelled shows none.
        setupNavigationButtons(if (isClosableOnBack) NavigationButtonsConfiguration.CLOSE_ONE else NavigationButtonsConfiguration.NONE)

        val edit = view.findViewById<ValidatableEditText>(R.id.firstname_edit)
        val error = view.findViewById<TextView>(R.id.firstname_error)
        val button = view.findViewById<Button>(R.id.firstname_button)

        // isChecked and state, read in the watcher below, come from this validation.
        edit.validations.add { it.isValidFirstname() }
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit, so the button follows the latest text.
                button.isEnabled = edit.isChecked
                // The error is shown only for INVALID; any other state hides it.
                error.visibility = if (edit.state == ValidatableEditText.ValidationState.INVALID) View.VISIBLE else View.GONE
            }
        })
        // Starts disabled, since no text has been checked yet.
        button.isEnabled = false

        button.setOnSingleClickListener {
            val firstname = edit.text.toString()
            // A click with text that fails validation does nothing.
            if (!firstname.isValidFirstname()) return@setOnSingleClickListener
            if (isStoryStarted) {
                mProfileViewModel.setFirstname(firstname)
            } else {
                // The registration result is not observed in this fragment.
                mSessionViewModel.fastRegister(firstname, RemoteConfigService.getPlayerDialogPrice(), RemoteConfigService.getPlayerGroup())
            }
        }

        // Only the rename path observes a result here.
        if (isStoryStarted) {
            mProfileViewModel.firstnameChangeSuccess.observe(viewLifecycleOwner) { success ->
                if (!success) return@observe
                // The name is read from the field again. copy builds new session and user objects
                // with that name, and the new session is assigned back to PlayerData.
                mPlayerData.session = mPlayerData.session.run { copy(user = user.copy(firstname = edit.text.toString())) }
                // openNewPopup closes this popup first and then shows AccountFragment.
                openNewPopup(AccountFragment())
            }
        }
    }

    /**
     * The reset is limited to the rename path, since registration did not use ProfileViewModel.
     */
    override fun onDetach() {
        // The shared view model would otherwise keep this change's result for the next popup.
        if (isStoryStarted) mProfileViewModel.reset()
        super.onDetach()
    }

    companion object {
        private const val ARG_STORY_STARTED = "storyStarted"
        private const val ARG_CANCELABLE = "cancelable"

        /**
         * The defaults give the rename flow in a closable popup; for example, newInstance(false,
         * false) is the registration prompt, with no navigation buttons and no closing on back.
         */
        fun newInstance(storyStarted: Boolean = true, cancelable: Boolean = true) = FirstnameFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_STORY_STARTED, storyStarted)
                putBoolean(ARG_CANCELABLE, cancelable)
            }
        }
    }
}
