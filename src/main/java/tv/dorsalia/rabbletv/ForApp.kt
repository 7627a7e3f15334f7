package tv.dorsalia.rabbletv

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/** Dependency qualifier for retrieving the application context. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ForApp
