/*
 * OkHttp callback for a link-shortening request. Every path that finishes without an exception
 * calls sendShareIntent with messageFormat, which needs one %s placeholder. A 200 response uses
 * the short link; anything else uses the long URL.
 */
package tv.dorsalia.rabbletv.view.main

import com.google.gson.Gson
import com.squareup.okhttp.Callback
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response

import java.io.IOException

import timber.log.Timber

import tv.dorsalia.rabbletv.model.ShortenerResponse

class InviteFriendCallback(private val activity: MainActivity, private val messageFormat: String,
                           private val longUrl: String) : Callback {

    /**
     * A network failure still shares the long URL, so the user can always send the invite.
     */
    override fun onFailure(request: Request?, e: IOException?) {
        Timber.d("onFailure")
        activity.sendShareIntent(String.format(messageFormat, longUrl))
    }

    @Throws(IOException::class)
    override fun onResponse(response: Response?) {
        Timber.d("onResponse(%d): %s", response?.code(), response?.message())
        if (response != null && response.code() == 200) {
            // A malformed body makes Gson throw here, so no share intent is sent for it.
            val shortResponse = Gson().fromJson(response.body().string(), ShortenerResponse::class.java)
            activity.sendShareIntent(String.format(messageFormat, shortResponse.shortLink))
        }
        else {
            // Fall back to the long link when shortening fails
            activity.sendShareIntent(String.format(messageFormat, longUrl))
        }
    }
}
