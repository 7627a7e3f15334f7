/*
 * Builds Firestore references and queries for places, takes, fan links, profiles, teams and team
 * stats, and wraps each in an Observable that emits it on a new thread and delivers it on the
 * Android main thread. Most methods hand back a query or reference that has not been run, so
 * callers still have to get, listen to or write it themselves. popularPlacesNear is the exception:
 * it registers a snapshot listener, filters the liked takes inside a box around a location and
 * emits places with distances. The only state shared between methods is the injected
 * FirebaseFirestore instance.
 */
package tv.dorsalia.rabbletv.data

import android.location.Location
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.Query
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import tv.dorsalia.rabbletv.model.firebase.Geo
import tv.dorsalia.rabbletv.model.firebase.Like
import tv.dorsalia.rabbletv.model.firebase.Offer
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.PlaceResult
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.Team

/**
 * Implements IQueries on top of a single FirebaseFirestore instance and keeps no other state, so
 * one instance can serve many callers.
 */
class Queries(val firestore: FirebaseFirestore) : IQueries{

    //    Firebase
    override fun likesForPlace(placeId: String): Observable<Query> {
        // Observable.just takes a value that is already built, so the query is built on the
        // caller's thread when the method is called; subscribeOn only moves the emission, and the
        // query is not run until the subscriber uses it. This query matches liked takes for one
        // place, oldest created first.
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.takes.name)
                .whereEqualTo("like", true)
                .whereEqualTo("place.id", placeId)
                .orderBy("created"))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /*
place media
 */
    override fun mediaForPlace(place: Place): Observable<Query> {
        // The !! on place.id throws a NullPointerException as soon as the method is called, before
        // any Observable exists; the other methods that use !! on ids and uids behave the same
        // way. This query matches the takes with a photo at the place, ordered by created.
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.takes.name)
                .whereEqualTo("place.id", place.id!!)
                .whereEqualTo("hasPhoto", true)
                .orderBy("created"))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * All four equality filters must hold, so this query matches only photo tips for this team at
     * this place, ordered by created.
     */
    override fun mediaForPlaceAndTeam(place: Place, team: Team): Observable<Query> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.takes.name)
                .whereEqualTo("hasPhoto", true)
                .whereEqualTo("tip", true)
                .whereEqualTo("team.id", team.id!!)
                .whereEqualTo("place.id", place.id!!)
                .orderBy("created"))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /*
team media
 */
    override fun mediaForTeam(team: Team): Observable<Query> {
        // Unlike mediaForPlaceAndTeam there is no tip filter here, so every take with a photo for
        // the team matches.
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.takes.name)
                .whereEqualTo("hasPhoto", true)
                .whereEqualTo("team.id", team.id!!)
                .orderBy("created"))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * There is no orderBy, so Firestore returns the first 10 places in its default order, which is
     * by document id.
     */
    override fun place(): Observable<Query> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.places.name)
                .limit(10))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Returns only a reference and does not check that the document exists; an id that matches
     * nothing still gives a valid reference.
     */
    override fun place(id: String): Observable<DocumentReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.places.name)
                .document(id))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The whole placeFans collection, for example as the target when adding new fan links.
     */
    override fun placeFans(): Observable<CollectionReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.placeFans.name))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A reference to a single fan-link document, chosen by its document id.
     */
    override fun placeFans(placeFanId: String): Observable<DocumentReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.placeFans.name)
                .document(placeFanId))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Fan links whose nested place.id equals this place's id, which lists the fans of that place.
     */
    override fun placeFans(place: Place): Observable<Query> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.placeFans.name)
                .whereEqualTo("place.id", place.id!!))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Fan links matched on fan.uid, which lists the places this profile follows.
     */
    override fun placeFans(fan: Profile): Observable<Query> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.placeFans.name)
                .whereEqualTo("fan.uid", fan.uid!!))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Reads the offers subcollection under the place document. With limit(1) and no ordering, at
     * most one active offer comes back, and if several are active which one it is follows the
     * default document id order.
     */
    override fun placeOffers(place: Place): Observable<Query> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.places.name)
                .document(place.id!!)
                .collection("offers")
                .whereEqualTo("active", true)
                .limit(1))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

/*
listens for likes inside a box around the location, skipping likes of places already seen
 */
override fun popularPlacesNear(location: Geo): Observable<List<PlaceResult>> {
    Timber.d("popularPlacesNear")
    // Observable.create defers the work until subscription, so the listener is registered on the
    // new thread set by subscribeOn below, not on the caller's thread.
    return Observable.create<List<PlaceResult>>({ emitter ->
        val lat = location.geo.latitude
        val lng = location.geo.longitude
        // corners of the search box around the location
        val lesserGeopoint = GeoPoint(lat - 0.144927536231884,  lng - 0.181818181818182)
        // Worked example: for a location at latitude 40 and longitude -3, the box runs from about
        // 39.855 to 40.145 in latitude and from about -3.182 to -2.818 in longitude.
        val greaterGeopoint = GeoPoint(lat + 0.144927536231884, lng + 0.181818181818182)

        // Firestore compares GeoPoint values by latitude first, then longitude, so the range bounds
        // hold only the latitude; the longitude bounds are applied to each like below.
        val query = firestore
                .collection(FBStore.COLLECTIONS.takes.name)
                .whereGreaterThanOrEqualTo("place.coordinates.geo", lesserGeopoint)
                .whereLessThanOrEqualTo("place.coordinates.geo", greaterGeopoint)
                .whereEqualTo("like", true)

            Timber.d("adding nearbylistener")
            // This block runs for every snapshot the listener delivers, starting with the first.
            // On error it logs and passes the error on.
            val registration = query.addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Timber.e(e.message)
                    // onError ends the stream, so a subscriber gets no list after a listener
                    // error.
                    emitter.onError(e)
                    return@addSnapshotListener
                }

                // snapshot is non-null whenever e is null, which is what makes the !! here hold.
                Timber.d("onEvent - %d docs", snapshot!!.documentChanges.size)

                // placeIds and places are created anew for each snapshot, so duplicates are
                // removed only within one snapshot.
                val places = ArrayList<PlaceResult>()
                val placeIds = ArrayList<String>()
                val distances = FloatArray(1) // results[0] determines distance in meters from the center point

                // skips places that were already seen
                snapshot.documentChanges.filter { it.type == DocumentChange.Type.ADDED }
                        .forEach { documentChange ->
                            val like = documentChange.document.toObject(Like::class.java)
                            // A like is kept only if its place id has not been added yet in this
                            // snapshot and its longitude lies in the box. With lng -3, a place at
                            // -2.9 is kept and one at -2.7 is dropped. The !! on coordinates
                            // throws for a like whose place or coordinates are missing.
                            if (!placeIds.contains(like.place?.id) && like.place?.coordinates!!.geo.longitude in lesserGeopoint.longitude..greaterGeopoint.longitude) {
                                // distanceBetween writes the distance in meters into distances[0],
                                // and the same one-slot array is reused for every like.
                                Location.distanceBetween(lat, lng, like.place?.coordinates!!.geo.latitude, like.place?.coordinates!!.geo.longitude, distances)
                                placeIds.add(like.place?.id!!)
                                // Results keep the order of the snapshot's document changes and
                                // are not sorted by distance.
                                places.add(PlaceResult().apply { place = like.place; dist = distances[0] })
                            }
                        }

                // Only the first snapshot reaches the subscriber: onComplete ends the stream, and
                // any later listener callback has its onNext dropped by the completed emitter.
                emitter.onNext(places)
                emitter.onComplete()
            }
            // Disposal, including the disposal that follows onComplete, runs this cancellable,
            // which removes the Firestore listener so it does not stay attached.
            emitter.setCancellable { registration.remove() }
        })
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
    }

    override fun popularPlacesNearForTeam(location: Geo, team: Team): Observable<Query> {
        TODO("not implemented")
    }

    /*
    profile
     */
    override fun profile(uid: String): Observable<DocumentReference> {
        // Profile documents are keyed by the user's uid.
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.profiles.name)
                .document(uid))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * One install document per instanceId, stored under the user's profile.
     */
    override fun profileInstalls(uid: String, instanceId: String): Observable<DocumentReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.profiles.name)
                .document(uid)
                .collection("installs")
                .document(instanceId))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The offers subcollection held under a profile, separate from the offers kept under places.
     */
    override fun profileOffers(uid: String): Observable<CollectionReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.profiles.name)
                .document(uid)
                .collection("offers"))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Addresses the user's copy of an offer by the offer's own id, so each offer has at most one
     * document per profile.
     */
    override fun profileOffers(uid: String, offer: Offer): Observable<DocumentReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.profiles.name)
                .document(uid)
                .collection("offers")
                .document(offer.id!!))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The teams subcollection under a profile.
     */
    override fun profileTeams(uid: String): Observable<CollectionReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.profiles.name)
                .document(uid)
                .collection("teams"))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Here team is used directly as the document id inside the profile's teams subcollection.
     */
    override fun profileTeams(uid: String, team: String): Observable<DocumentReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.profiles.name)
                .document(uid)
                .collection("teams")
                .document(team))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The whole scheduledJobs collection, returned as a plain collection reference.
     */
    override fun scheduledJobs(): Observable<CollectionReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.scheduledJobs.name))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Only ref.id is used, so a reference from any collection leads to the res subcollection of
     * the search document that has the same id.
     */
    override fun searchResponse(ref: DocumentReference): Observable<CollectionReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.search.name)
                .document(ref.id)
                .collection("res"))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The whole takes collection, the same one that the media and likes queries above filter.
     */
    override fun take(): Observable<CollectionReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.takes.name))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A single take, addressed by its document id.
     */
    override fun take(id: String): Observable<DocumentReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.takes.name)
                .document(id))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * tipId is used as a document id in takes, and this returns that take's media subcollection.
     */
    override fun takeMedia(tipId: String): Observable<CollectionReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.takes.name)
                .document(tipId)
                .collection("media"))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A single team document, addressed by id.
     */
    override fun team(id: String): Observable<DocumentReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.teams.name)
                .document(id))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The whole teamFans collection.
     */
    override fun teamFans(): Observable<CollectionReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.teamFans.name))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A single team-fan link, addressed by its document id.
     */
    override fun teamFans(teamFanId: String): Observable<DocumentReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.teamFans.name)
                .document(teamFanId))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Team-fan links matched on fan.uid, which lists the teams this profile follows.
     */
    override fun teamFans(fan: Profile): Observable<Query> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.teamFans.name)
                .whereEqualTo("fan.uid", fan.uid!!))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Team-fan links matched on team.id, which lists the fans of a team.
     */
    override fun teamFans(team: Team): Observable<Query> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.teamFans.name)
                .whereEqualTo("team.id", team.id!!))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The teamStats collection, which teamsPopular ranks by fanCount.
     */
    override fun teamStats(): Observable<CollectionReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.teamStats.name))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Stats documents are addressed by the team id.
     */
    override fun teamStats(teamId: String): Observable<DocumentReference> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.teamStats.name)
                .document(teamId))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Sorted by name, ascending by default; Firestore leaves out teams that have no name field.
     */
    override fun teams(): Observable<Query> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.teams.name)
                .orderBy("name"))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The 10 teamStats documents with the highest fanCount, most fans first. Documents without
     * fanCount are excluded.
     */
    override fun teamsPopular(): Observable<Query> {
        return Observable.just(firestore
                .collection(FBStore.COLLECTIONS.teamStats.name)
                .orderBy("fanCount", Query.Direction.DESCENDING)
                .limit(10))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
