/*
 * Supplies singletons to DorsaliaComponent: the application as the @ForApp Context, the default
 * Firestore instance configured in DorsaliaApp, and an FBStore wrapping that same instance.
 */
package tv.dorsalia.rabbletv

import android.app.Application
import android.content.Context
import com.google.firebase.firestore.FirebaseFirestore
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import tv.dorsalia.rabbletv.data.FBStore

@Module
class DorsaliaModule(private val application: Application) {

    @Provides
    @Singleton
    @ForApp fun provideApplicationContext(): Context = application

    @Provides
    @Singleton fun provideFBStore(firestore: FirebaseFirestore): FBStore = FBStore(firestore)

    @Provides
    @Singleton fun provideFireStore(): FirebaseFirestore = FirebaseFirestore.getInstance()
}
