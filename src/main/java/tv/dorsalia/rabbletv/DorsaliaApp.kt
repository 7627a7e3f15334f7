/*
 * Sets up process-wide services when the app starts: multidex loading, Timber logging, the
 * notification channel that the place notifications post to, Fresco, the default Calligraphy font,
 * and Firestore settings. It then builds the Dagger component last and keeps it in a static field,
 * which lets activities and fragments inject themselves.
 */
package tv.dorsalia.rabbletv

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.multidex.MultiDex
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import timber.log.Timber
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class DorsaliaApp : Application() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Installing here, before onCreate, lets classes from secondary dex files load during the
        // rest of startup.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(LineNumberDebugTree())

        // From Android 8 a notification posts only to a channel the app has made (targetSdk 28)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(NotificationChannel(
                    getString(R.string.notification_channel_id), getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
        }

        Fresco.initialize(this)

        CalligraphyConfig.initDefault(CalligraphyConfig.Builder().setDefaultFontPath("fonts/VerbCond-Regular.ttf").setFontAttrId(R.attr.fontPath).build())

        val settings = FirebaseFirestoreSettings.Builder().setPersistenceEnabled(false).build()
        val db = FirebaseFirestore.getInstance()
        db.setFirestoreSettings(settings)

        // The component is built after the settings, so its Firestore provider returns the
        // instance already configured above. Reading dagger before this line throws, because the
        // lateinit field is still unset.
        dagger = DaggerDorsaliaComponent.builder().dorsaliaModule(DorsaliaModule(this)).build()
        dagger.inject(this)
    }

    companion object {

        @JvmStatic
        lateinit var dagger: DorsaliaComponent
    }

}
