/*
 * Wraps Firestore reads and writes for profiles, places, teams, fans, tips, likes, check-ins and
 * searches in RxJava Observables. Most public methods get a document, collection or query
 * reference from the injected IQueries as an Observable. They hand it to a private helper or
 * nested ObservableOnSubscribe class, which subscribes to that reference on the io scheduler,
 * receives it on the main thread and starts the Firestore task there. The task's completion
 * listener then becomes onNext/onComplete or onError. Work starts only when the returned
 * Observable is subscribed, except the lastSeen update in createProfileInstall, which starts at
 * call time.
 */
package tv.dorsalia.rabbletv.data

import android.location.Location
import android.text.TextUtils
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Transaction
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import tv.dorsalia.rabbletv.model.firebase.CheckIn
import tv.dorsalia.rabbletv.model.firebase.Fan
import tv.dorsalia.rabbletv.model.firebase.Like
import tv.dorsalia.rabbletv.model.firebase.Offer
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.PlaceFan
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.ProfileInstall
import tv.dorsalia.rabbletv.model.firebase.ScheduledJob
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.model.firebase.TeamFan
import tv.dorsalia.rabbletv.model.firebase.TeamStat
import tv.dorsalia.rabbletv.model.firebase.Tip
import tv.dorsalia.rabbletv.model.firebase.TipMedia
import tv.dorsalia.rabbletv.model.firebase.search.SearchPlacesAndTeamsNearbyRequest
import tv.dorsalia.rabbletv.model.firebase.search.SearchPlacesNearbyRequest
import tv.dorsalia.rabbletv.model.firebase.search.SearchTeamsRequest

/**
 * queries is the only source of references besides the direct FirebaseFirestore.getInstance()
 * calls; AddTeamSubscribe reads it through the Data instance passed to it.
 */
class Data(private var queries: IQueries) : IData {

    /**
     * Emits whether the referenced document exists, then completes. Any failed read ends in an
     * error with the message "Error finding profile", whichever document was asked for, so
     * hasClaimedOffer and doesLikePlace report failures with that text too.
     */
    private fun checkExists(observable: Observable<DocumentReference>): Observable<Boolean> {
        return Observable.create(ObservableOnSubscribe<Boolean> { emitter ->
            observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe{ ref ->
                        ref.get()
                                .addOnCompleteListener { existsTask ->
                                    if (existsTask.isSuccessful) {
                                        // result is non-null once the task succeeded, so the !!
                                        // only guards the success branch.
                                        emitter.onNext(existsTask.result!!.exists())
                                        emitter.onComplete()
                                    } else {
                                        emitter.onError(Exception("Error finding profile"))
                                    }
                                }
                    }
        })
    }

    /**
     * GetObjectSubscribe is typed as emitting Any, so the cast is unchecked; it holds because the
     * emitted value comes from toObject(clazz) with the same clazz.
     */
    private fun <T : Any> fetchAs(observable: Observable<DocumentReference>, clazz: Class<T>): Observable<T> {
        return Observable.create(GetObjectSubscribe(observable, clazz)) as Observable<T>
    }

    /**
     * Reads the document first and fails with "Already exists" if it is present; otherwise a plain
     * set writes value and true is emitted. The read and the write are separate Firestore calls.
     */
    private fun createIfAbsent(observable: Observable<DocumentReference>, value: Any): Observable<Boolean> {
        return Observable.create(CreateIfAbsentSubscribe(observable, value))
    }

    /**
     * Emits the delete task's success flag, so a failed delete yields false followed by completion
     * rather than an error. tryOnError returns quietly if the stream has already ended, so the
     * failure listener cannot raise a second terminal event.
     */
    private fun deleteDocument(observable: Observable<DocumentReference>): Observable<Boolean> {
        return Observable.create(ObservableOnSubscribe<Boolean> { emitter ->
            observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe{ ref ->
                ref.delete()
                        .addOnCompleteListener { task ->
                            emitter.onNext(task.isSuccessful)
                            emitter.onComplete()
                        }
                        .addOnFailureListener { exc -> emitter.tryOnError(exc) }
            }
        })
    }

    /**
     * Same existence check as createIfAbsent, but the write uses SetOptions.merge. A present
     * document still ends in "Already exists", so calling addPlaceFan twice for the same pair
     * gives true and then an error.
     */
    private fun createOrMerge(observable: Observable<DocumentReference>, value: Any): Observable<Boolean> {
        return Observable.create(CreateOrMergeSubscribe(observable, value))
    }

    /**
     * collection.add picks a new auto id each time, so repeating a call stores a second copy.
     * Success emits true; a failed add errors with "Unable to query".
     */
    private fun addDocument(observable: Observable<CollectionReference>, value: Any): Observable<Boolean> {
        return Observable.create(AddDocumentSubscribe(observable, value))
    }

    /**
     * Adds a PHOTO media record for tipId to the collection that queries.takeMedia returns. Each
     * call adds a new record.
     */
    override fun addPhotoToTip(tipId: String, photoUrl: String): Observable<Boolean> {
        return addDocument(queries.takeMedia(tipId),
                TipMedia(tipId, photoUrl, TipMedia.MediaType.PHOTO))
    }

    override fun addPlaceFan(profile: Profile, place: Place): Observable<Boolean> {
        // The key is place id, an underscore, then uid; place "p1" and uid "u9" give "p1_u9".
        // doesLikePlace and removePlaceFan build the same key, so all three address one document.
        // The !! throws if either id is null.
        val docId = String.format("%s_%s", place.id!!, profile.uid!!)
        return createOrMerge(queries.placeFans(docId), PlaceFan(place, Fan(profile)))
    }

    override fun addTeam(fan: String, team: Team): Observable<Boolean> {
        // Passes this so the nested class can reach the private queries field.
        return Observable.create(AddTeamSubscribe(this, team, fan))
    }

    override fun addTeamFan(profile: Profile, team: Team): Observable<Boolean> {
        // Team id comes first here, e.g. team "t3" and uid "u9" give "t3_u9", matching the key
        // removeTeamFan deletes.
        val docId = String.format("%s_%s", team.id!!, profile.uid!!)
        return createOrMerge(queries.teamFans(docId), TeamFan(team, Fan(profile)))
    }

    override fun createCheckIn(fan: Profile, place: Place, teams: ArrayList<Team>,
                               offer: Offer?): Observable<Boolean> {
        // Check-ins and likes both go into the collection that queries.take() returns, each as a
        // new auto-id document.
        return addDocument(queries.take(), CheckIn(fan, place, teams, offer))
    }

    override fun createLike(like: Like): Observable<Boolean> {
        return addDocument(queries.take(), like)
    }

    override fun createPlace(place: Place): Observable<Boolean> {
        // Fails with "Already exists" if a place with this id is stored, so an existing place is
        // never overwritten.
        return createIfAbsent(queries.place(place.id!!), place)
    }

    override fun createProfile(profile: Profile): Observable<Boolean> {
        // Keyed by uid; a second call for the same uid errors instead of replacing the profile.
        return createIfAbsent(queries.profile(profile.uid!!), profile)
    }

    /**
     * Fires two writes at the same install document. The lastSeen update is subscribed immediately
     * and its result is dropped. createOrMerge is returned. On a first install the update finds no
     * document and fails, so only createOrMerge writes. On later calls the update refreshes
     * lastSeen, and the returned Observable errors with "Already exists".
     */
    override fun createProfileInstall(uid: String,
                                      profileInstall: ProfileInstall): Observable<Boolean> {
        val data = HashMap<String, Any>()
        // The server replaces this placeholder with its own time when it applies the write.
        data["lastSeen"] = FieldValue.serverTimestamp()
        val installObservable = queries.profileInstalls(uid, profileInstall.instanceId!!)
        Observable.create(UpdateSubscribe(installObservable, data)).subscribe()

        return createOrMerge(queries.profileInstalls(uid, profileInstall.instanceId!!),
                profileInstall)
    }

    override fun createTeam(team: Team): Observable<Boolean> {
        return createIfAbsent(queries.team(team.id!!), team)
    }

    override fun createTip(fan: Profile, place: Place, teams: ArrayList<Team>, comment: String?,
                           photoUrl: String?, tipId: String): Observable<Boolean> {
        val fs = FirebaseFirestore.getInstance()
        // tipId links the scheduled job and any media to the same take.
        // TextUtils.isEmpty treats null and "" alike, so only a non-empty photoUrl takes the photo
        // path.
        if (TextUtils.isEmpty(photoUrl)) {
            return Observable.create(CreateTipSubscribe(fs, tipId, fan, place, teams, comment, photoUrl))
        } else {
            // Reaching this branch means photoUrl is non-empty, which the photoUrl!! in
            // CreateTipWithPhotoSubscribe depends on.
            return Observable.create(CreateTipWithPhotoSubscribe(fs, tipId, fan, place, teams, comment,
                    photoUrl))
        }
    }

    override fun doesLikePlace(uid: String, place: Place): Observable<Boolean> {
        // place.id is used without !!, so a null id formats as "null", e.g. "null_u9", and that
        // key is checked.
        val docId = String.format("%s_%s", place.id, uid)
        return checkExists(queries.placeFans(docId))
    }

    /**
     * The query comes straight from queries, unexecuted; callers run it themselves.
     */
    override fun getFanPlaces(fan: Profile): Observable<Query> {
        return queries.placeFans(fan)
    }

    /**
     * The String overload returns the CollectionReference from profileTeams; the Profile overload
     * below returns a Query from teamFans.
     */
    override fun getFanTeams(fan: String): Observable<CollectionReference> {
        return queries.profileTeams(fan)
    }

    override fun getFanTeams(fan: Profile): Observable<Query> {
        return queries.teamFans(fan)
    }

    override fun getPlace(id: String): Observable<Place> {
        // Errors with "Not found" if the document is missing or the read fails.
        return fetchAs(queries.place(id), Place::class.java)
    }

    override fun getPlaceFans(place: Place): Observable<Query> {
        return queries.placeFans(place)
    }

    override fun getPlaceLikes(place: Place): Observable<Any> {
        // Emits each Like from the first snapshot of likesForPlace, then completes; later changes
        // are not delivered.
        return Observable.create(ListObjectsSubscribe(queries.likesForPlace(place.id!!),
                Like::class.java))
    }

    override fun getPlaceOffer(place: Place): Observable<Offer> {
        // Emits only the first document the placeOffers query returns, in whatever order that
        // query yields, or errors with "No doc" if it is empty.
        return Observable.create(
                GetFirstObjectSubscribe(queries.placeOffers(place), Offer::class.java)) as Observable<Offer>
    }

    override fun getPopularTeams(): Observable<Query> {
        return queries.teamsPopular()
    }

    override fun getProfile(uid: String): Observable<Profile> {
        return fetchAs(queries.profile(uid), Profile::class.java)
    }

    override fun getTeam(id: String): Observable<Team> {
        return fetchAs(queries.team(id), Team::class.java)
    }

    override fun getTeamFans(team: Team): Observable<Query> {
        return queries.teamFans(team)
    }

    override fun getTeams(): Observable<Query> {
        return queries.teams()
    }

    override fun hasClaimedOffer(profile: Profile, offer: Offer): Observable<Boolean> {
        // True if the offer's document exists under the profile's offers reference.
        return checkExists(queries.profileOffers(profile.uid!!, offer))
    }

    override fun profileExists(uid: String): Observable<Boolean> {
        return checkExists(queries.profile(uid))
    }

    override fun removePlaceFan(profile: Profile, place: Place): Observable<Boolean> {
        val docId = String.format("%s_%s", place.id!!, profile.uid!!)
        return deleteDocument(queries.placeFans(docId))
    }

    override fun removeTeam(fan: String, team: String): Observable<Boolean> {
        // Deletes only the document profileTeams(fan, team) points to; the TeamStat fanCount that
        // addTeam increments is left unchanged.
        return deleteDocument(queries.profileTeams(fan, team))
    }

    override fun removeTeamFan(profile: Profile, team: Team): Observable<Boolean> {
        val docId = String.format("%s_%s", team.id!!, profile.uid!!)
        return deleteDocument(queries.teamFans(docId))
    }

    override fun searchNearby(location: Location): Observable<CollectionReference> {
        // The search works by writing a request document and then reading what
        // queries.searchResponse reports for it.
        return Observable.create(ObservableOnSubscribe<CollectionReference> { emitter ->
            val doc = FirebaseFirestore.getInstance()
                    .collection(FBStore.COLLECTIONS.search.name).document()
            // The set task is not awaited; the response subscription starts right after it is
            // issued.
            doc.set(SearchPlacesNearbyRequest(location))
            // Only the first response is forwarded, since the emitter completes right after it.
            queries.searchResponse(doc).subscribe{ response ->
                emitter.onNext(response)
                emitter.onComplete()
            }
        })
    }

    override fun searchNearbyWithTeams(location: Location,
                                       myTeams: CollectionReference): Observable<CollectionReference> {
        // Reads every document in myTeams, then writes a combined place-and-team search request
        // and relays the first response.
        return Observable.create(ObservableOnSubscribe<CollectionReference> { emitter ->
            val doc = FirebaseFirestore.getInstance()
                    .collection(FBStore.COLLECTIONS.search.name).document()
            myTeams.get()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val teams = ArrayList<Team>()
                            // Documents whose conversion returns null are skipped, so the request
                            // may list fewer teams than myTeams holds.
                            task.result!!.documents.forEach { d ->
                                val team = d.toObject(Team::class.java)
                                team?.let {
                                    teams.add(team)
                                }
                            }
                            doc.set(SearchPlacesAndTeamsNearbyRequest(location, teams))
                            queries.searchResponse(doc).subscribe { response ->
                                emitter.onNext(response)
                                emitter.onComplete()
                            }
                        } else {
                            // A failed read of myTeams ends in this error; an empty but successful
                            // read still sends a request with no teams.
                            emitter.onError(Exception("No teams!"))
                        }
                    }
        })

    }

    override fun searchTeams(query: String): Observable<CollectionReference> {
        // Same request-then-response flow as searchNearby, with the team query text as the
        // request.
        return Observable.create(ObservableOnSubscribe<CollectionReference> { emitter ->
            val doc = FirebaseFirestore.getInstance()
                    .collection(FBStore.COLLECTIONS.search.name).document()
            doc.set(SearchTeamsRequest(query))
            queries.searchResponse(doc).subscribe { response ->
                emitter.onNext(response)
                emitter.onComplete()
            }
        })
    }

    /**
     * Backs addDocument; if the references Observable emits more than once, each emission adds a
     * document, but only the first result reaches the subscriber.
     */
    private class AddDocumentSubscribe(private val observable: Observable<CollectionReference>,
                                       private val value: Any) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {

            observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {collection ->
                        collection.add(value)
                                .addOnCompleteListener { addTask ->
                                    if (addTask.isSuccessful) {
                                        emitter.onNext(true)
                                        emitter.onComplete()
                                    } else {
                                        emitter.onError(Exception("Unable to query"))
                                    }
                                }
                    }
        }
    }

    /**
     * Counts a new fan for a team and records the team under the fan's profile in one transaction,
     * so the stat and the fan's team document change together or not at all.
     */
    private class AddTeamSubscribe(private val data: Data, private val team: Team,
                                   private val fan: String) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            // firstOrError turns an empty teamStats stream into an error, which the second lambda
            // logs and forwards.
            data.queries.teamStats(team.id!!)
                    .firstOrError()
                    .subscribe({ reference ->
                        Timber.d("%s", reference)
                        val firestore = FirebaseFirestore.getInstance()
                        // The path is built here as profiles/{fan}/teams/{team.id}, not taken from
                        // queries.
                        val doc = firestore
                                .collection(FBStore.COLLECTIONS.profiles.name).document(fan)
                                .collection("teams").document(team.id!!)
                        // Firestore may run this function more than once if the stat changes
                        // concurrently; each run recomputes the count from a fresh read.
                        firestore.runTransaction(Transaction.Function<Any> { transaction ->
                            // Update the stat
                            if (transaction.get(reference).exists()) {
                                val stat = transaction.get(reference).toObject(TeamStat::class.java)
                                stat?.let { s ->
                                    // increment
                                    s.fanCount = s.fanCount?.let {
                                        if (it != 0) {
                                            1 + s.fanCount!!
                                        } else {
                                            1
                                        }
                                    } ?: 1
                                    transaction.set(reference, s)
                                }

                            } else {
                                // A team with no stat document starts at a count of 1.
                                transaction.set(reference, TeamStat(team, 1))
                            }
                            // update the fan
                            transaction.set(doc, team, SetOptions.merge())
                            // The transaction's return value is unused; only task.isSuccessful is
                            // emitted.
                            null
                        }).addOnCompleteListener { task ->
                            emitter.onNext(task.isSuccessful)
                            emitter.onComplete()
                        }.addOnFailureListener { exc -> emitter.tryOnError(exc) }
                    }, {
                        t -> Timber.e(t.message)
                        emitter.onError(t)
                    })
        }
    }

    /**
     * Builds the tip only as payload of a new scheduled job. The job document gets its own auto
     * id, distinct from tipId, which travels inside the ScheduledJob.
     */
    private class CreateTipSubscribe(private val firestore: FirebaseFirestore,
                                     private val tipId: String,
                                     private val fan: Profile, private val place: Place,
                                     private val teams: ArrayList<Team>,
                                     private val comment: String?,
                                     private val photoUrl: String?)
        : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            // Only a scheduled job is written here, carrying the pre-generated tip id and the
            // "dorsalia-tip" label. No takes document is written by this class.
            val doc = firestore.collection(FBStore.COLLECTIONS.scheduledJobs.name).document()
            Timber.d("Creating scheduled job at id: %s", doc.id)
            // photoUrl here is null or empty, since createTip sends non-empty URLs to the photo
            // class.
            val take = Tip(fan, place, teams, comment, photoUrl)
            val sj = ScheduledJob(tipId, take, "dorsalia-tip")
            doc
                    .set(sj)
                    .addOnCompleteListener {
                        Timber.d("Wrote scheduled job: %s", it.isSuccessful)
                        emitter.onNext(it.isSuccessful)
                        emitter.onComplete()
                    }
                    .addOnFailureListener { exc ->
                        Timber.d("Failed writing scheduled job")
                        Timber.d("Create scheduled job failed: %s", exc)
                        emitter.tryOnError(exc)
                    }
        }

    }

    /**
     * Writes the scheduled job and a PHOTO media document under takes/{tipId}/media in one batch,
     * so either both are stored or neither is. The takes/{tipId} parent document itself is not
     * written here.
     */
    private class CreateTipWithPhotoSubscribe(private val firestore: FirebaseFirestore,
                                              private val tipId: String,
                                              private val fan: Profile, private val place: Place,
                                              private val teams: ArrayList<Team>,
                                              private val comment: String?,
                                              private val photoUrl: String?)
        : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            val doc = firestore.collection(FBStore.COLLECTIONS.scheduledJobs.name).document()
            val tipDoc = firestore.collection(FBStore.COLLECTIONS.takes.name)
                    .document(tipId).collection("media").document()

            val sj = ScheduledJob(tipId, Tip(fan, place, teams, comment, photoUrl), "dorsalia-tip")
            Timber.d("creating scheduledJob with sjId: %s for tipId: %s", doc.id, tipId)
            val batch = firestore.batch()
            batch.set(doc, sj)
            // Relies on createTip routing only non-empty photo URLs here; a null would throw
            // before the batch commits.
            batch.set(tipDoc, TipMedia(tipId, photoUrl!!, TipMedia.MediaType.PHOTO))

            batch.commit()
                    .addOnCompleteListener { task ->
                        Timber.d("Created scheduled job")
                        emitter.onNext(task.isSuccessful)
                        emitter.onComplete()
                    }
                    .addOnFailureListener { exc ->
                        Timber.d("Create scheduled job failed: %s", exc)
                        emitter.tryOnError(exc)
                    }
        }

    }

    /**
     * Backs fetchAs: one read of the referenced document, converted to clazz. A failed read and a
     * missing document both error with "Not found".
     */
    private class GetObjectSubscribe(private val observable: Observable<DocumentReference>,
                                     private val clazz: Class<out Any>) : ObservableOnSubscribe<Any> {
        override fun subscribe(emitter: ObservableEmitter<Any>) {
            observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe{ ref ->
                        ref
                                .get()
                                .addOnCompleteListener { task ->
                                    if (task.isSuccessful && task.result!!.exists()) {
                                        // The document exists at this point, so a null from
                                        // toObject would throw instead of being emitted.
                                        emitter.onNext(task.result!!.toObject(clazz)!!)
                                        emitter.onComplete()
                                    } else {
                                        emitter.onError(Exception("Not found"))
                                    }
                                }
                    }
        }
    }

    /**
     * Runs the query once and emits the first document converted to clazz. An empty result or a
     * failed read errors with "No doc". If conversion yields null, the stream completes with no
     * item.
     */
    private class GetFirstObjectSubscribe(private val observable: Observable<Query>, private val clazz: Class<out Any>?) : ObservableOnSubscribe<Any> {
        override fun subscribe(emitter: ObservableEmitter<Any>) {
            observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe{ query ->
                        query.get()
                                .addOnCompleteListener { task ->
                                    if (task.isSuccessful && task.result != null && task.result!!.documents.size > 0) {
                                        val value = task.result!!.documents[0].toObject(clazz!!)
                                        value?.let {
                                            emitter.onNext(value)
                                        }
                                        emitter.onComplete()
                                    } else {
                                        emitter.onError(Exception("No doc"))
                                    }
                                }
                    }
        }
    }

    /**
     * Uses a snapshot listener but completes after the first successful snapshot. The emitter
     * disposes on completion, which runs the cancellable and removes the listener, so only one
     * batch of items is ever delivered.
     */
    private class ListObjectsSubscribe(private val observable: Observable<Query>, private val clazz: Class<out Any>?) : ObservableOnSubscribe<Any> {
        override fun subscribe(emitter: ObservableEmitter<Any>) {
            observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe{ query ->
                        val registration = query
                                .addSnapshotListener(EventListener { qs, fbException ->
                                    if (fbException != null) {
                                        emitter.onError(fbException)
                                    } else {
                                        // A null snapshot emits nothing and goes straight to
                                        // completion; otherwise each document is converted and
                                        // emitted in query order.
                                        qs?.forEach { snapshot ->
                                            emitter.onNext(snapshot.toObject(clazz!!))
                                        }
                                        emitter.onComplete()
                                    }
                                })
                        // Also runs when a subscriber disposes early, so an abandoned subscription
                        // stops listening.
                        emitter.setCancellable { registration.remove() }
                    }
        }

    }

    /**
     * Backs createOrMerge: refuses an existing document, otherwise writes value with merge. A
     * failed read, an existing document and a failed write each end in a distinct error message.
     */
    private class CreateOrMergeSubscribe(private val observable: Observable<DocumentReference>, private val value: Any) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe{ ref ->
                        ref
                                .get()
                                .addOnCompleteListener { existsTask ->
                                    if (!existsTask.isSuccessful) {
                                        emitter.onError(Exception("Unable to query"))
                                    } else if (existsTask.result!!.exists()) {
                                        emitter.onError(Exception("Already exists"))
                                    } else {
                                        ref.set(value, SetOptions.merge())
                                                .addOnCompleteListener { createTask ->
                                                    if (createTask.isSuccessful) {
                                                        emitter.onNext(true)
                                                        emitter.onComplete()
                                                    } else {
                                                        emitter.onError(Exception("Unable to set"))
                                                    }
                                                }
                                    }
                                }
                    }
        }

    }

    /**
     * Backs createIfAbsent; identical flow to CreateOrMergeSubscribe except the write is a plain
     * set that replaces the whole document.
     */
    private class CreateIfAbsentSubscribe(private val observable: Observable<DocumentReference>,
                                          private val value: Any) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe{ ref ->
                        ref
                                .get()
                                .addOnCompleteListener { existsTask ->
                                    if (!existsTask.isSuccessful) {
                                        emitter.onError(Exception("Unable to query"))
                                    } else if (existsTask.result!!.exists()) {
                                        emitter.onError(Exception("Already exists"))
                                    } else {
                                        ref.set(value)
                                                .addOnCompleteListener { createTask ->
                                                    if (createTask.isSuccessful) {
                                                        emitter.onNext(true)
                                                        emitter.onComplete()
                                                    } else {
                                                        emitter.onError(Exception("Unable to set"))
                                                    }
                                                }
                                    }
                                }
                    }
        }

    }

    /**
     * Emits the update's success flag instead of erroring. A Firestore update fails on a missing
     * document, so that case yields false followed by completion.
     */
    private class UpdateSubscribe(private val observable: Observable<DocumentReference>,
                                  private val map: Map<String, Any>) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe{ ref ->
                        ref.update(map).addOnCompleteListener { updateTask ->
                            emitter.onNext(updateTask.isSuccessful)
                            emitter.onComplete()
                        }
                    }
        }
    }

}
