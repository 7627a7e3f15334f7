/*
 * Builds a single instance from the creator function on the first getInstance call, using
 * double-checked locking; later calls return that instance and ignore their argument.
 */
package tv.dorsalia.rabbletv.data

open class SingletonHolder<out T: Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                // The creator is released once it has been used.
                creator = null
                created
            }
        }
    }
}
