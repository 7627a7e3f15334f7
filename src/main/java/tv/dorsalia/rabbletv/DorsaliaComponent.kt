/*
 * Declares the singleton Dagger component that DorsaliaApp builds once from DorsaliaModule and
 * stores in its static field. Each inject method takes one concrete screen, or the application,
 * and fills that object's @Inject fields from the module's providers. A class missing from this
 * list gets no injection.
 */
package tv.dorsalia.rabbletv

import dagger.Component
import javax.inject.Singleton
import tv.dorsalia.rabbletv.view.dialogs.SearchCityDialogFragment
import tv.dorsalia.rabbletv.view.dialogs.SearchDialogFragment
import tv.dorsalia.rabbletv.view.dialogs.SearchTeamDialogFragment
import tv.dorsalia.rabbletv.view.dialogs.SearchTeamsDialogFragment
import tv.dorsalia.rabbletv.view.main.MainActivity
import tv.dorsalia.rabbletv.view.main.Places2Fragment
import tv.dorsalia.rabbletv.view.onboarding.LoginActivity
import tv.dorsalia.rabbletv.view.onboarding.OBActivity
import tv.dorsalia.rabbletv.view.onboarding.OnboardActivity
import tv.dorsalia.rabbletv.view.place.CreateTipActivity
import tv.dorsalia.rabbletv.view.profile.ProfileActivity
import tv.dorsalia.rabbletv.view.splash.SplashActivity

@Singleton
@Component(modules = [                          // Use @Component annotation to define interface as a Provider
    DorsaliaModule::class                         // Add all Modules that your Provider needs
])
interface DorsaliaComponent {

    /**
     * Dagger picks the members injector by the declared parameter type, so it fills only the
     * fields that DorsaliaApp itself declares.
     */
    fun inject(application: DorsaliaApp)

    fun inject(searchCityDialogFragment: SearchCityDialogFragment)

    fun inject(searchDialogFragment: SearchDialogFragment)

    fun inject(searchTeamDialogFragment: SearchTeamDialogFragment)

    fun inject(searchTeamsDialogFragment: SearchTeamsDialogFragment)

    fun inject(mainActivity: MainActivity)

    fun inject(places2Fragment: Places2Fragment)

    fun inject(loginActivity: LoginActivity)

    fun inject(obActivity: OBActivity)

    fun inject(onboardActivity: OnboardActivity)

    fun inject(createTipActivity: CreateTipActivity)

    fun inject(profileActivity: ProfileActivity)

    fun inject(splashActivity: SplashActivity)
}
