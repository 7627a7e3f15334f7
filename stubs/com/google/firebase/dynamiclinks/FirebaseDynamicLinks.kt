// Stand-in for Firebase Dynamic Links (not served): a short link is made here, with no network, as
// https://<link domain>/<short hash of the long link>; its preview link adds ?d=1.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {

    fun createDynamicLink() = DynamicLink.Builder()

    companion object {
        private val links = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance() = links
    }
}

class DynamicLink private constructor() {

    class Builder internal constructor() {
        private var link: Uri? = null
        private var domain: String? = null

        fun setLink(link: Uri) = apply { this.link = link }

        fun setDynamicLinkDomain(domain: String) = apply { this.domain = domain }

        /**
         * Android and iOS parameters are dropped, so they never change the short link; Firebase
         * Dynamic Links puts them into the link it builds.
         */
        fun setAndroidParameters(parameters: AndroidParameters) = this

        fun setIosParameters(parameters: IosParameters) = this

        fun buildShortDynamicLink(): Task<ShortDynamicLink> = Tasks.call {
            val shortLink = Uri.parse("https://$domain/" + Integer.toString(link.toString().hashCode() and Int.MAX_VALUE, 36))
            ShortDynamicLink(shortLink, shortLink.buildUpon().appendQueryParameter("d", "1").build())
        }
    }

    class AndroidParameters private constructor() {
        class Builder {
            fun build() = AndroidParameters()
        }
    }

    class IosParameters private constructor() {
        class Builder(bundleId: String) {
            fun setAppStoreId(appStoreId: String) = this

            fun build() = IosParameters()
        }
    }
}

class ShortDynamicLink internal constructor(val shortLink: Uri?, val previewLink: Uri?)
