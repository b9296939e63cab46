/*
 * Base activity for the app's other screens. It injects shared managers and view models, and on
 * creation subscribes to ErrorManager so that errors become MessageFragment popups, with follow-up
 * actions: returning home after server errors, logging out when authentication is required, and
 * showing a wallet alert. Popups are fragments added over android.R.id.content. Preloaded popups
 * are hidden instead of removed, so they can be shown again later. The back key (closePopupOnBack)
 * and the popup "previous" callback both close the newest closable popup. Logout clears the
 * Facebook or session login, the stored keys and the player data, then restarts at LoginActivity.
 */
package com.lanvavel.moonlight.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.fragments.alert.MessageFragment
import com.lanvavel.moonlight.fragments.alert.WalletEmptyAlertFragment
import com.lanvavel.moonlight.managers.AppManager
import com.lanvavel.moonlight.managers.ErrorManager
import com.lanvavel.moonlight.models.entities.Error
import com.lanvavel.moonlight.models.entities.ErrorSpecificCode
import com.lanvavel.moonlight.models.entities.HttpStatus
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.viewmodels.FacebookViewModel
import com.lanvavel.moonlight.models.viewmodels.SessionViewModel
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.utils.EventWrapper
import com.lanvavel.moonlight.utils.alertSelf
import com.facebook.AccessToken
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 *
 * Activity de base, de laquelle héritent toutes les autres activités
 *
 * @property mAppManager         [AppManager]
 * @property mPlayerData         [PlayerData]
 * @property mFacebookViewModel  [FacebookViewModel]
 * @property mSessionViewModel   [SessionViewModel]
 */

abstract class BaseActivity : AppCompatActivity(), PopupFragment.OnPopupListener {

  /**
   * Types d'animation pour les popups
   */
  enum class AnimationType {
    NONE, FADE_IN
  }

  /* ---------------------- Variables ----------------------------- */
  protected val mAppManager: AppManager by inject()
  protected val mPlayerData: PlayerData by inject()
  protected val mFacebookViewModel: FacebookViewModel by viewModel()
  private val mSessionViewModel: SessionViewModel by viewModel()
  /* -------------------- Fin Variables --------------------------- */

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Both catchers take this activity as lifecycle owner, so their observers only fire while it
    // is active and are dropped when it is destroyed.
    setupBaseErrorsCatcher()
    setupSpecificErrorCatcher()
  }

  /**
   * Affiche une fenêtre d'alerte sur l'écran
   *
   * @param frag Fragment à afficher
   * @param withAnimation type d'animation à l'affichage
   */
  fun <ALERT> alert(frag: ALERT, withAnimation: AnimationType = AnimationType.NONE) where ALERT : PopupFragment {
    val ft = supportFragmentManager.beginTransaction()

    // Only FADE_IN sets custom animations; with NONE the transaction keeps its default transition.
    if (withAnimation != AnimationType.NONE) {
      when (withAnimation) {
        AnimationType.FADE_IN -> ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        AnimationType.NONE -> {}
      }
    }
    // The class name is the tag, so onPopupPrevious finds the popup by that name.
    // commitAllowingStateLoss lets an alert be added even after the activity state was saved, but
    // that transaction is not kept if the state is later restored.
    ft.add(android.R.id.content, frag, frag.javaClass.name).commitAllowingStateLoss()
  }

  /**
   * Redirige l'utilisateur vers la page de connexion
   */
  fun redirectToLogin() {
    startActivity(Intent(this, LoginActivity::class.java))
    finish()
  }

  /**
   * Supprime les clés de connexion de l'utilisateur
   */
  fun removeKeys() {
    ApiService.deleteKeys(this)
    mAppManager.removePref(Config.privateKey, Config.publicKey)
    mPlayerData.reset()
  }

  /**
   * Force la disparition du clavier sur l'écran
   *
   * @param view Vue
   */
  fun hideKeyboard(view: View) {
    view.requestFocusFromTouch()
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    imm?.hideSoftInputFromWindow(view.windowToken, 0)
  }

  /**
   * Ajout un "Dialog" à la vue
   *
   * @param popup Fenêtre pop-up
   * @param tag Tag
   * @param withAnimation type d'animation à l'affichage
   */
  fun addPopup(popup: PopupFragment, tag: String = popup.javaClass.name, withAnimation: AnimationType = AnimationType.NONE) {
    val ft = supportFragmentManager.beginTransaction()

    if (withAnimation != AnimationType.NONE) {
      when (withAnimation) {
        AnimationType.FADE_IN -> ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        AnimationType.NONE -> {}
      }
    }

    ft.add(android.R.id.content, popup, tag)

    // A preloaded popup is attached but hidden, so later code can show it without re-creating it.
    // The closing paths hide it again instead of removing it.
    if (popup.isPreloadedPopup) {
      ft.hide(popup)
    }

    ft.commitAllowingStateLoss()
  }

  /**
   * Lets a fragment open another popup on this activity through the listener interface.
   */
  override fun addPopupOnFragment(popup: PopupFragment, tag: String, withAnimation: AnimationType) {
    addPopup(popup, tag, withAnimation)
  }

  /**
   * Déconnecte l'utilisateur
   */
  fun disconnectPlayer() {
    // A current Facebook access token decides which view model performs the logout. Without one,
    // the app's own session logout is used.
    if (AccessToken.getCurrentAccessToken() != null) {
      mFacebookViewModel.logout()
    } else {
      mSessionViewModel.logout()
    }
    // Keys are cleared before the redirect, because redirectToLogin finishes this activity.
    removeKeys()
    redirectToLogin()
  }

  private fun setupBaseErrorsCatcher() {
    ErrorManager.allErrors.observe(this, Observer<EventWrapper<Error>> { wrapper ->
      val error = wrapper.contentIfNotHandled

      // An empty wrapper content produces no popup.
      if (error != null) {
        val alert =
          MessageFragment.newInstance(error.message, MessageFragment.MessageType.ERROR)


        // The check is a string prefix test. Any error code whose text starts with the
        // internal-server-error status number, such as "500" followed by a suffix, gets a close
        // action that opens HomeActivity and finishes this activity.
        if (error.code.startsWith(HttpStatus.INTERNAL_SERVER_ERROR.code.toString())) {
          alert.onPopupClose = {
            val i = Intent(this, HomeActivity::class.java)
            startActivity(i)
            finish()
          }
        }

        alert(alert)
      }
    })
  }

  @Suppress("LABEL_NAME_CLASH")
  private fun setupSpecificErrorCatcher() {
    ErrorManager.subscribeToErrorType(this, ErrorSpecificCode.API_AUTHENTICATION_REQUIRED, Observer { error ->
      val alert = MessageFragment.newInstance(error.message, MessageFragment.MessageType.ERROR)

      // Closing the authentication alert triggers the full logout and redirect to login.
      alert.onPopupClose = { disconnectPlayer() }

      alert.alertSelf(this)
    }, true)

    ErrorManager.subscribeToErrorType(this, ErrorSpecificCode.WALLET_EMPTY, Observer {
      alert(WalletEmptyAlertFragment(), AnimationType.NONE)
    }, true)

    ErrorManager.subscribeToErrorType(this, ErrorSpecificCode.DAILY_REWARD_REACHED, Observer<Error> { })

    ErrorManager.subscribeToErrorType(this, ErrorSpecificCode.APP_UPDATE_REQUIRED, Observer { error ->
      val alert = MessageFragment.newInstance(error.message, MessageFragment.MessageType.ERROR, null, false)

      alert.alertSelf(this)
    }, true)
  }

  protected fun closePopupOnBack(): Boolean {
    // Only visible PopupFragments flagged closable-on-back count. Hidden preloaded popups and
    // other fragments are ignored.
    val actives = supportFragmentManager.fragments.filter { fragment ->
      return@filter if (fragment is PopupFragment) {
        fragment.isClosableOnBack && !fragment.isHidden
      } else {
        false
      }
    }

    if (actives.isNotEmpty()) {
      // Taking the first entry after reversing picks the last fragment in the manager's list, the
      // most recently added one among the candidates.
      actives.reversed().first().apply {
        with(supportFragmentManager.beginTransaction()) {

          (this@apply as? PopupFragment)?.run {
            if (this.isPreloadedPopup) {
              hide(this@apply)
            } else {
              remove(this@apply)
            }
          } ?: kotlin.run {
            remove(this@apply)
          }

          commitAllowingStateLoss()
        }
      }
    }

    // True means a popup was closed, so the caller can consume the back press. False means no
    // popup qualified.
    return actives.isNotEmpty()
  }

  override fun onPopupPrevious(tag: String?) {
    // A null tag or an unknown tag returns early, leaving nothing to commit.
    val fragment = supportFragmentManager.findFragmentByTag(tag) ?: return
    val ft = supportFragmentManager.beginTransaction()

    if (fragment is PopupFragment) {

      // The close callback runs before the fragment is hidden or removed. A null tag is passed as
      // an empty string.
      fragment.onPopupClose.invoke(tag ?: "")

      if (!fragment.isClosableOnBack) {
        // A popup that is not closable on back hands control to the activity's back handling. The
        // transaction below is then committed without changes.
        onBackPressed()
      } else {
        if (fragment.isPreloadedPopup) {
          ft.hide(fragment)
        } else {
          ft.remove(fragment)
        }
      }
    } else {
      ft.remove(fragment)
    }

    ft.commitAllowingStateLoss()
  }

  /**
   * Finishing after the start keeps the current screen off the back stack, so back does not return
   * to it.
   */
  protected fun goTo(activity: Class<*>) {
    val intent = Intent(this, activity)

    startActivity(intent)
    finish()
  }
}
