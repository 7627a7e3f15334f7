/*
 * Shows a profile editor that fills two text fields and an image from the Profile passed to
 * newInstance, and shows the save button only while at least one of username, email or uploaded
 * image differs validly from that profile. The host activity must implement OnEditProfileListener;
 * onAttach stores it, and the close and image clicks and a successful save are reported to it. The
 * host supplies a new image URL through setProfileUploadedUrl. Saving disables the inputs, merges
 * only the changed fields into the signed-in user's document in the Firestore "profiles"
 * collection, and re-enables the inputs when the write finishes.
 */
package tv.dorsalia.rabbletv.view.main

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import java.util.HashMap

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Profile

class EditProfileFragment : Fragment() {
    /**
     * Both Firebase handles stay null until onViewCreated, so saveChangesToProfile returns early
     * if it is called before the view is set up.
     */
    private var auth: FirebaseAuth? = null
    private var firestore: FirebaseFirestore? = null
    private var listener: OnEditProfileListener? = null
    /**
     * Set only through setProfileUploadedUrl; while it is null, isImageChanged reports no change.
     */
    private var uploadedImageUrl: String? = null
    private var profile: Profile? = null

    companion object {
        private const val ARG_PROFILE = "ARG_PROFILE"
        fun newInstance(profile: Profile) : EditProfileFragment {
            val fragment = EditProfileFragment()
            val args = Bundle()
            args.putParcelable(EditProfileFragment.ARG_PROFILE, profile)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Needs more than four characters, so "abcd" never counts while "abcde" counts if it differs
     * from displayName. The comparison is case-sensitive, so changing only the letter case counts
     * as a change.
     */
    private fun isUsernameChanged() : Boolean {
        if (!TextUtils.isEmpty(view?.findViewById<EditText>(R.id.editUsername)?.text)
            && view!!.findViewById<EditText>(R.id.editUsername).text.length > 4
            && !view?.findViewById<EditText>(R.id.editUsername)?.text.toString().equals(profile?.displayName)) return true
        return false
    }

    /**
     * True only for a non-empty string that matches Patterns.WEB_URL and differs from
     * profile.imageUrl ignoring case, so uploading the same URL again does not show the save
     * button.
     */
    private fun isImageChanged() : Boolean {
        if (!TextUtils.isEmpty(uploadedImageUrl)
            && android.util.Patterns.WEB_URL.matcher(uploadedImageUrl).matches()
            && !uploadedImageUrl.equals(profile?.imageUrl, true)) return true
        return false
    }

    private fun isEmailChanged() : Boolean {
        if (!TextUtils.isEmpty(view?.findViewById<EditText>(R.id.editEmail)?.text)
                && android.util.Patterns.EMAIL_ADDRESS.matcher(view?.findViewById<EditText>(R.id.editEmail)?.text).matches()
                && !view?.findViewById<EditText>(R.id.editEmail)?.text.toString().equals(profile?.`private`?.email, true)) return true
        return false
    }

    /**
     * Called by both text watchers and after an upload, so the button follows every edit.
     */
    private fun updateSaveVisibility() {
        view?.findViewById<TextView>(R.id.editProfileSave)?.visibility = if (isImageChanged() || isUsernameChanged() || isEmailChanged()) View.VISIBLE else View.GONE
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnEditProfileListener) {
            listener = context
        } else {
            // A host that does not implement the callbacks fails as soon as the fragment is
            // attached.
            throw RuntimeException("${context!!.toString()} must implement OnEditProfileListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so profile and uploadedImageUrl
        // survive a rotation; the view is still rebuilt and refilled from profile.
        retainInstance = true
        arguments?.let {
            profile = it.getParcelable(EditProfileFragment.ARG_PROFILE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        firestore = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()
        view!!.findViewById<EditText>(R.id.editUsername)?.setText(profile?.displayName)
        view!!.findViewById<EditText>(R.id.editEmail)?.setText(profile?.`private`?.email)

        // The edit-image icon is tinted white only when the profile already has an image behind
        // it.
        if (!TextUtils.isEmpty(profile?.imageUrl) && context != null) {
            view!!.findViewById<ImageView>(R.id.profileEditImageButton)?.drawable?.mutate()?.setColorFilter(ContextCompat.getColor(context!!, R.color.dorsaliaWhite), PorterDuff.Mode.SRC_ATOP)
        }
        view!!.findViewById<SimpleDraweeView>(R.id.editProfileImage)?.setImageURI(profile?.imageUrl)

        view!!.findViewById<EditText>(R.id.editUsername)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(txt: Editable?) {
                updateSaveVisibility()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        view!!.findViewById<EditText>(R.id.editEmail)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(txt: Editable?) {
                updateSaveVisibility()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        view!!.findViewById<TextView>(R.id.editProfileSave)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                saveChangesToProfile()
            }
        })
        view!!.findViewById<ImageView>(R.id.editProfileClose)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                listener?.onEditProfileCloseClicked()
            }
        })
        view!!.findViewById<SimpleDraweeView>(R.id.editProfileImage)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                listener?.onEditProfileImageClicked()
            }
        })
    }

    fun saveChangesToProfile() {
        Timber.d("saveChangesToProfile")
        // auth is set in onViewCreated, and context is null once the fragment is detached.
        if (auth == null || context == null) return
        val user = auth?.currentUser
        // Anonymous users have no profile to edit, so nothing is sent.
        if (user == null || user.isAnonymous) return
        // The inputs stay disabled until a write callback re-enables them, which blocks a second
        // save while one is in flight.
        view?.findViewById<EditText>(R.id.editUsername)?.isEnabled = false
        view?.findViewById<EditText>(R.id.editEmail)?.isEnabled = false
        view?.findViewById<SimpleDraweeView>(R.id.editProfileImage)?.isEnabled = false
        view?.findViewById<TextView>(R.id.editProfileSave)?.isEnabled = false

        val params = HashMap<String, Any>()
        var canSave = false
        // Each check is run again here instead of trusting the button state, so only fields that
        // are still valid and changed go into params.
        if (isUsernameChanged()) {
            canSave = true
            params.put("displayName", view!!.findViewById<EditText>(R.id.editUsername).text.toString())
        }
        if (isEmailChanged()) {
            canSave = true
            // Nested under "private" so the merge writes private.email.
            params.put("private", hashMapOf("email" to view!!.findViewById<EditText>(R.id.editEmail).text.toString()))
        }

        if (isImageChanged()) {
            canSave = true
            params.put("imageUrl", uploadedImageUrl.toString())
        }
        if (canSave) {
            Timber.d("savingChangesToProfile")
            // With SetOptions.merge, fields that are not in params are left as they are in the
            // stored document, and the document is keyed by the current user's uid.
            firestore!!.collection("profiles").document(auth!!.uid!!).set(params, SetOptions.merge())
                    .addOnCompleteListener(object : OnCompleteListener<Void> {
                        override fun onComplete(it: Task<Void>) {
                            // listener.onProfileEdited is called only on success; either outcome
                            // ends by re-enabling the inputs.
                            if (it.isSuccessful && it.isComplete) {
                                Toast.makeText(context, "Profile updated!", Toast.LENGTH_SHORT).show()
                                listener?.onProfileEdited()
                            } else {
                                Toast.makeText(context, "There was a problem saving your profile. Try again later.", Toast.LENGTH_SHORT).show()
                            }
                            view?.findViewById<EditText>(R.id.editUsername)?.isEnabled = true
                            view?.findViewById<EditText>(R.id.editEmail)?.isEnabled = true
                            view?.findViewById<SimpleDraweeView>(R.id.editProfileImage)?.isEnabled = true
                            view?.findViewById<TextView>(R.id.editProfileSave)?.isEnabled = true
                        }
                    }).addOnFailureListener(object: OnFailureListener {
                        override fun onFailure(e: Exception) {
                            Toast.makeText(context, "There was a problem saving your profile. Try again later.", Toast.LENGTH_SHORT).show()
                            view?.findViewById<EditText>(R.id.editUsername)?.isEnabled = true
                            view?.findViewById<EditText>(R.id.editEmail)?.isEnabled = true
                            view?.findViewById<SimpleDraweeView>(R.id.editProfileImage)?.isEnabled = true
                            view?.findViewById<TextView>(R.id.editProfileSave)?.isEnabled = true
                        }
                    })
        }
    }

    /**
     * The drawee shows the new URL right away, but whether save appears still depends on
     * isImageChanged validating it against the stored imageUrl.
     */
    fun setProfileUploadedUrl(uploadedImageUrl: String) {
        this.uploadedImageUrl = uploadedImageUrl
        if (this.uploadedImageUrl == null) return
        // tint the edit image button white
        view?.findViewById<ImageView>(R.id.profileEditImageButton)?.drawable?.mutate()?.setColorFilter(ContextCompat.getColor(context!!, R.color.dorsaliaWhite), PorterDuff.Mode.SRC_ATOP)
        // set uploaded image to image drawee
        view?.findViewById<SimpleDraweeView>(R.id.editProfileImage)?.setImageURI(this.uploadedImageUrl)
        // update save visibility
        updateSaveVisibility()
    }

    /**
     * The host activity implements these; the fragment only calls them and keeps no other link to
     * the host.
     */
    interface OnEditProfileListener {
        fun onEditProfileCloseClicked()
        fun onEditProfileImageClicked()
        fun onProfileEdited()
    }
}
