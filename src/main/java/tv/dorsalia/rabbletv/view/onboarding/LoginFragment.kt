/*
 * Shows the login choices and hands every action to its host activity, which must implement
 * LoginFragmentListener. The prompt text is picked once, when the view is created, from the
 * request code the host reports. The buttons hold no logic of their own and call the host through
 * a listener reference that exists only between attach and detach.
 */
package tv.dorsalia.rabbletv.view.onboarding

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import tv.dorsalia.rabbletv.R

/**
 * The sign-in choices. The prompt says why sign-in is asked for, from the host's request code.
 */
class LoginFragment : Fragment() {

    companion object {
        /**
         * The fragment takes no arguments; the prompt depends on the host, not on fragment
         * arguments.
         */
        @JvmStatic
        fun newInstance() =
                LoginFragment()
    }

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private var listener: LoginFragmentListener? = null

    /**
     * Any host that is not a LoginFragmentListener throws, so this fragment can only live in such
     * an activity.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is LoginFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("${context!!} must implement LoginFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        // The reference is cleared so clicks arriving after detach call nothing.
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host must know its request code by the time the view is created. A null, -1 or
        // unmatched code gives the general prompt, and LOGIN_FOR_CLAIM_RC, for example, gives the
        // offer prompt.
        view.findViewById<TextView>(R.id.loginPrompt).setText(when (listener?.loginRequestType()) {
            LoginActivity.LOGIN_FOR_LIKE_MAIN_RC, LoginActivity.LOGIN_FOR_LIKE_PLACE_RC -> R.string.fragment_login_prompt_save
            LoginActivity.LOGIN_FOR_CLAIM_RC, LoginActivity.LOGIN_FOR_REDEEM_RC -> R.string.fragment_login_prompt_offer
            LoginActivity.LOGIN_FOR_UPVOTE, LoginActivity.LOGIN_FOR_DOWNVOTE -> R.string.fragment_login_prompt_vote
            else -> R.string.fragment_login_prompt
        })
        // Each button only forwards to the host, and the fragment runs no login itself.
        view.findViewById<View>(R.id.loginFacebookButton).setOnClickListener { listener?.onFacebookLoginClicked() }
        view.findViewById<View>(R.id.loginGoogleButton).setOnClickListener { listener?.onGoogleLoginClicked() }
        view.findViewById<View>(R.id.loginPhoneButton).setOnClickListener { listener?.onPhoneLoginClicked() }
        view.findViewById<View>(R.id.loginCancelButton).setOnClickListener { listener?.onCancelLoginClicked() }
    }

    /**
     * Implemented by the activity that hosts this fragment and checked in onAttach.
     */
    interface LoginFragmentListener {
        /**
         * The request code the host was started with, or -1 for none.
         */
        fun loginRequestType(): Int?
        fun onCancelLoginClicked()
        fun onFacebookLoginClicked()
        fun onGoogleLoginClicked()
        fun onPhoneLoginClicked()
    }
}
