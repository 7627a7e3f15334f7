/*
 * Handles the action button during the code step until a six-character code is typed, and only
 * shows a reminder toast.
 */
package tv.dorsalia.rabbletv.view.onboarding

import android.view.View
import android.widget.Toast

class EnterCodeClickListener(val fragment: PhoneLoginFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        Toast.makeText(fragment.context, "Please enter code.", Toast.LENGTH_LONG).show()
    }
}
