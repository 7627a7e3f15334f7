/*
 * Declares the app's data operations on profiles, places, teams, fan links, offers, likes, tips
 * and check-ins, each returned as an RxJava Observable. Each create, add and remove method emits a
 * Boolean, as do the existence checks profileExists, hasClaimedOffer and doesLikePlace. Single
 * lookups emit model objects. List and search methods emit a Firestore Query or
 * CollectionReference that the caller must still run.
 */
package tv.dorsalia.rabbletv.data

import android.location.Location
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.Query
import io.reactivex.Observable
import tv.dorsalia.rabbletv.model.firebase.Like
import tv.dorsalia.rabbletv.model.firebase.Offer
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.ProfileInstall
import tv.dorsalia.rabbletv.model.firebase.Team

interface IData{

    /**
     * Profile
     */
    fun createProfile(profile: Profile): Observable<Boolean>
    fun profileExists(uid:String):Observable<Boolean>
    fun getProfile(uid:String):Observable<Profile>

    /**
     * Place
     */
    fun createPlace(place: Place):Observable<Boolean>
    fun getPlace(id:String): Observable<Place>

    /**
     * Team
     */
    fun createTeam(team: Team):Observable<Boolean>
    /**
     * Emits an unrun Query, not team objects; the caller executes it and maps the results.
     */
    fun getTeams():Observable<Query>
    fun getPopularTeams(): Observable<Query>
    /**
     * Takes free search text but emits a CollectionReference for the caller to read.
     */
    fun searchTeams(query: String): Observable<CollectionReference>
    fun getTeam(id:String):Observable<Team>


    /**
     * This overload takes a Profile and emits a Query; the overload further down takes a uid
     * string and emits a CollectionReference instead.
     */
    fun getFanTeams(fan: Profile):Observable<Query>
    fun getFanPlaces(fan: Profile):Observable<Query>
    fun addTeamFan(profile: Profile, team: Team):Observable<Boolean>
    fun removeTeamFan(profile: Profile, team: Team):Observable<Boolean>


    fun getPlaceFans(place: Place):Observable<Query>
    fun addPlaceFan(profile: Profile, place: Place):Observable<Boolean>
    fun getPlaceOffer(place: Place): Observable<Offer>
    fun removePlaceFan(profile: Profile, place: Place):Observable<Boolean>
    fun searchNearby(location: Location): Observable<CollectionReference>
    /**
     * Narrows a nearby search by the fan's team collection, passed as a reference rather than as a
     * list.
     */
    fun searchNearbyWithTeams(location: Location, myTeams: CollectionReference): Observable<CollectionReference>

    fun addPhotoToTip(tipId: String, photoUrl:String):Observable<Boolean>
    /**
     * addTeam takes a full Team, while removeTeam below takes only the team's id string.
     */
    fun addTeam(fan: String, team: Team):Observable<Boolean>
    fun removeTeam(fan:String, team:String):Observable<Boolean>
    fun getTeamFans(team: Team):Observable<Query>
    /**
     * Emits an untyped value, so the caller must know the concrete type and cast it.
     */
    fun getPlaceLikes(place: Place):Observable<Any>
    fun hasClaimedOffer(profile: Profile, offer: Offer):Observable<Boolean>
    fun getFanTeams(fan: String): Observable<CollectionReference>

    fun createProfileInstall(uid: String, profileInstall: ProfileInstall): Observable<Boolean>
    fun createLike(like: Like): Observable<Boolean>
    fun doesLikePlace(uid:String, place: Place):Observable<Boolean>
    /**
     * Comment and photoUrl may be null, so a tip can carry neither. tipId is the id the photo was
     * uploaded under.
     */
    fun createTip(fan: Profile, place: Place,teams: ArrayList<Team>, comment:String?, photoUrl:String?, tipId: String): Observable<Boolean>
    /**
     * The offer may be null, which records a check-in without an offer.
     */
    fun createCheckIn(fan: Profile, place: Place,teams: ArrayList<Team>,offer: Offer?): Observable<Boolean>
}
