/*
 * Runs the login screen, which turns a session from SessionViewModel into either the start of the
 * story or the home screen. Tapping the Facebook button calls mFacebookViewModel.login, and the
 * resulting facebookInfo triggers loginFacebook, with a fast Facebook registration held ready in
 * case the account does not exist. loginType is the state shared between the entry points and the
 * session observer: fastRegister sets FAST_REGISTER before the first-name step, and the observer
 * reads it when a session arrives. Both routes copy the session keys into ApiService and
 * preferences before any further request is made.
 */
package com.lanvavel.moonlight.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.AppApplication
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.databinding.ActivityLoginBinding
import com.lanvavel.moonlight.delegates.IDisconnectedMenuHandler
import com.lanvavel.moonlight.delegates.Live2dNpcsCheckerHandler
import com.lanvavel.moonlight.fragments.account.FirstnameFragment
import com.lanvavel.moonlight.fragments.alert.CguValidationFragment
import com.lanvavel.moonlight.fragments.session.LoginFragment
import com.lanvavel.moonlight.fragments.vampire.MenuVampiresDisconnectedFragment
import com.lanvavel.moonlight.models.entities.ErrorSpecificCode
import com.lanvavel.moonlight.models.entities.Npc
import com.lanvavel.moonlight.models.entities.Session
import com.lanvavel.moonlight.models.entities.StoryData
import com.lanvavel.moonlight.models.entities.moments.DialogScene
import com.lanvavel.moonlight.models.entities.moments.DialogSceneMoment
import com.lanvavel.moonlight.models.entities.moments.Null
import com.lanvavel.moonlight.models.entities.moments.Place
import com.lanvavel.moonlight.models.viewmodels.SessionViewModel
import com.lanvavel.moonlight.models.viewmodels.StoryViewModel
import com.lanvavel.moonlight.models.viewmodels.UserViewModel
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.services.firebase.RemoteConfigService
import com.lanvavel.moonlight.utils.observeOnce
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import com.facebook.AccessToken
import org.koin.androidx.viewmodel.ext.android.viewModel

class LoginActivity : ApplicationActivity(), IDisconnectedMenuHandler {
    /**
     * Stays null until fastRegister sets it, and null or any value other than FAST_REGISTER sends
     * a new session to HomeActivity.
     */
    private var loginType: LoginType? = null

    private lateinit var mBinding: ActivityLoginBinding

    internal fun getLoginType(): LoginType? {
        return loginType
    }

    internal fun setLoginType(loginType: LoginType?) {
        this.loginType = loginType
    }

    private val mStoryViewModel: StoryViewModel by viewModel()

    val mSessionViewModel: SessionViewModel by viewModel()
    private val mUserViewModel: UserViewModel by viewModel()

    private val live2dNpcsCheckerHandler = Live2dNpcsCheckerHandler(this)

    private var vampireFragment:  MenuVampiresDisconnectedFragment = MenuVampiresDisconnectedFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is inflated straight into the master_content container and attached to it, so
        // mBinding's views live inside that parent.
        mBinding = ActivityLoginBinding.inflate(this.layoutInflater, findViewById(com.lanvavel.moonlight.beliath.R.id.master_content), true)

        setViewNoConnected()

        val session: LiveData<Session?> = mSessionViewModel.sessionData

        // The route is chosen from loginType at the moment the session arrives, and null sessions
        // are ignored.
        session.observe(this, Observer { login ->
            if (login == null) return@Observer

            when (getLoginType()) {
                LoginType.FAST_REGISTER -> {
                    // For a fast registration the story line is set to "1" before the player data
                    // is filled and the story is fetched.
                    ApiService.storyLine = 1.toString()
                    loadUserData(login)
                    startStory(login)
                }
                else -> startHomeActivityWithSessionData(login)
            }
        })

        mFacebookViewModel.facebookInfo.observe(this, Observer { fbInfo ->
            if (fbInfo == null) return@Observer

            // This handler is registered before loginFacebook runs, so a FACEBOOK_NO_ACCOUNT error
            // on that login leads to fastRegisterFacebook, using the remote-config dialog price
            // and player group.
            handleSpecificErrorCode(ErrorSpecificCode.FACEBOOK_NO_ACCOUNT, {
                mSessionViewModel.fastRegisterFacebook(fbInfo.userId, fbInfo.accessToken, null, fbInfo.email, RemoteConfigService.getPlayerDialogPrice(), RemoteConfigService.getPlayerGroup())
            }, true)

            mSessionViewModel.loginFacebook(fbInfo.userId, fbInfo.accessToken)
        })

        findViewById<Button>(R.id.login_facebook).setOnSingleClickListener { mFacebookViewModel.login(this) }

        addPopup(vampireFragment)

        val text = findViewById<TextView>(R.id.login_login).text

        // The underline covers the whole text, from 0 to its length, and an empty text gets an
        // empty span.
        val spannableString = SpannableString(text).apply {
            setSpan(UnderlineSpan(), 0, this.length, 0)
        }

        findViewById<TextView>(R.id.login_login).text = spannableString

        checkCguAgreement()

        // The NPC list extra is optional and is passed to the Live2D checker only when present.
        intent.getParcelableArrayListExtra<Npc>("introNpcs")?.let {
            live2dNpcsCheckerHandler.checkForList(it)
        }
    }

    private fun checkCguAgreement() {

            // If the application instance or the stored flag is missing, the value falls back to
            // false, so the agreement alert is shown.
            val prefs = AppApplication.getInstance()?.getSharedPreferences("moonlight", Context.MODE_PRIVATE)
            val cguValidated = prefs?.getBoolean("cgu_agreement", false) ?: false

            if (cguValidated == false) {
                alert(CguValidationFragment())
            }
    }

    private fun getStoryState() {
        // observeOnce means only the first story value launches StoryActivity, and it is
        // registered before fetchStory so that this value is not missed.
        mStoryViewModel.story.observeOnce(Observer { storyData ->
            startActivity(Intent(this, StoryActivity::class.java).apply {
                // The storyType depends on the moment: a DialogSceneMoment maps to DialogScene's
                // name, and a null storyData or any unlisted moment maps to StoryData's name.
                putExtra("storyType", when (storyData?.moment) {
                    is DialogSceneMoment -> DialogScene::class.java.name
                    is Place -> Place::class.java.name
                    is Null -> Null::class.java.name
                    else -> StoryData::class.java.name
                })
                putExtra("story", storyData)
            })

            // Finishing removes the login screen from the back stack once the story opens.
            finish()
        })
    }

    private fun loadUserData(login: Session?) {
        // A null session leaves mPlayerData untouched, including hasData.
        if (login != null) {
            mPlayerData.session = login
            mPlayerData.hasData = true
        }
    }

    private fun startStory(login: Session) {
        // The keys are set on ApiService before getStoryState and fetchStory run, so those
        // requests carry the new session's keys. They are also written to prefs under the Config
        // keys.
        ApiService.privateKey = login.userSession.privateKey
        ApiService.publicKey = login.userSession.publicKey

        mAppManager.setPref(Config.publicKey, ApiService.publicKey)
        mAppManager.setPref(Config.privateKey, ApiService.privateKey)

        getStoryState()
        mStoryViewModel.fetchStory()
    }

    /**
     * Stores the keys the same way as startStory, then opens HomeActivity with the session as an
     * extra and closes this screen.
     */
    private fun startHomeActivityWithSessionData(login: Session) {
        ApiService.privateKey = login.userSession.privateKey
        ApiService.publicKey = login.userSession.publicKey

        mAppManager.setPref(Config.publicKey, ApiService.publicKey)
        mAppManager.setPref(Config.privateKey, ApiService.privateKey)

        val intent = Intent(this, HomeActivity::class.java)
        intent.putExtra("session", login)

        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // A private key still equal to "anonymous" means no session was stored, so a Facebook
        // token left from a partial login is cleared when the user backs out.
        val isSignedIn = ApiService.privateKey != "anonymous"

        if (AccessToken.getCurrentAccessToken() != null && !isSignedIn) {
            mFacebookViewModel.logout()
        }
    }

    override fun onResume() {
        super.onResume()

        // The loading observers for all three view models are attached on every resume.
        loadingObserver(mSessionViewModel)
        loadingObserver(mStoryViewModel)
        loadingObserver(mUserViewModel)
    }

    override fun openVampires(view: View) {
        showFragment(vampireFragment)
    }

    fun onPlay(view: View) {
        fastRegister()
    }

    fun onConnect(view: View) {
        showFragment(LoginFragment())
    }

    fun fastRegister() {
        // loginType has to be set before the fragment is shown so that the later session takes the
        // story path, and the fragment is told whether the current story has already started.
        loginType = LoginType.FAST_REGISTER
        showFragment(FirstnameFragment.newInstance(mPlayerData.session.currentStoryIsStarted()))
    }

    /**
     * Each constant carries an Int type, but only FAST_REGISTER is checked in this activity.
     */
    enum class LoginType(val type: Int) {
        LOGIN(0),
        REGISTER(1),
        FAST_REGISTER(2)
    }

}
