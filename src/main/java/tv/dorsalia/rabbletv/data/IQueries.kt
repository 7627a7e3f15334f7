/*
 * Declares lower-level Firestore lookups, each wrapped in an Observable and grouped by entity.
 * Overloads of one name choose the shape of the result: no argument gives a whole collection or
 * base query, an id gives one DocumentReference, and a Profile, Place or Team gives a Query
 * filtered by that link. popularPlacesNear is the only member that emits resolved results, a List
 * of PlaceResult, rather than a reference or query.
 */
package tv.dorsalia.rabbletv.data

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query
import io.reactivex.Observable
import tv.dorsalia.rabbletv.model.firebase.Geo
import tv.dorsalia.rabbletv.model.firebase.Offer
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.PlaceResult
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.Team

interface IQueries{

    /**
     * Profile
     */
    fun profile(uid:String): Observable<DocumentReference>

    /**
     * Place Queries
     */
    fun place():Observable<Query>
    /**
     * place() with no argument emits a Query, while place(id) emits a single document reference.
     */
    fun place(id: String):Observable<DocumentReference>
    fun placeFans(): Observable<CollectionReference>
    fun placeFans(placeFanId: String): Observable<DocumentReference>
    fun placeFans(place: Place): Observable<Query>
    fun placeFans(fan: Profile): Observable<Query>
    fun placeOffers(place: Place): Observable<Query>
    /**
     * Takes the model's Geo type, not an Android Location, unlike the nearby searches in IData.
     */
    fun popularPlacesNear(location: Geo): Observable<List<PlaceResult>>

    fun mediaForPlace(place: Place):Observable<Query>

    fun popularPlacesNearForTeam(location: Geo, team: Team): Observable<Query>


    /**
     * Team Queries
     */
    fun team(id:String):Observable<DocumentReference>
    fun teamFans(): Observable<CollectionReference>
    fun teamFans(teamFanId: String): Observable<DocumentReference>
    fun teamFans(fan: Profile): Observable<Query>
    fun teamFans(team: Team): Observable<Query>
    fun teamStats(): Observable<CollectionReference>
    fun teamStats(teamId: String):Observable<DocumentReference>

    fun mediaForTeam(team: Team):Observable<Query>
    fun mediaForPlaceAndTeam(place: Place, team: Team):Observable<Query>

    fun teams():Observable<Query>
    fun teamsPopular():Observable<Query>


    /**
     * The document is addressed by both the user uid and the install instance id.
     */
    fun profileInstalls(uid:String, instanceId:String):Observable<DocumentReference>

    fun takeMedia(id:String):Observable<CollectionReference>

    fun take(): Observable<CollectionReference>
    fun take(id:String):Observable<DocumentReference>

    /**
     * Takes a DocumentReference rather than an id string.
     */
    fun searchResponse(ref:DocumentReference): Observable<CollectionReference>

    fun scheduledJobs():Observable<CollectionReference>

    fun profileTeams(uid:String):Observable<CollectionReference>
    /**
     * Here the team is given as an id string, unlike teamFans, which takes a Team object.
     */
    fun profileTeams(uid: String,team: String): Observable<DocumentReference>

    fun profileOffers(uid: String,offer: Offer): Observable<DocumentReference>
    fun profileOffers(uid: String): Observable<CollectionReference>

    fun likesForPlace(placeId: String): Observable<Query>
}
