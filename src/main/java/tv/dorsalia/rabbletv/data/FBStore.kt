/*
 * Builds one Queries over the given Firestore and passes it to Data, so both share that single
 * instance.
 */
package tv.dorsalia.rabbletv.data

import com.google.firebase.firestore.FirebaseFirestore

class FBStore(firestore: FirebaseFirestore){
    enum class COLLECTIONS{
        profiles,teams,places,takes,teamFans,placeFans,placeStats,teamStats,search,scheduledJobs
    }

    val QUERIES: Queries = Queries(firestore)
    val DATA: Data = Data(QUERIES)



}
