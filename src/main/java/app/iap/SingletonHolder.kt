/*
 * Base for companion objects that hand out one lazily built instance. The argument of the first
 * getInstance call builds it, and later calls return that same instance and ignore their argument.
 */
package app.iap

abstract class SingletonHolder<out T, in A>(private val constructor: (A) -> T) {
    /**
     * Volatile ensures that a thread seeing a non-null value in the unlocked check also sees the
     * fully built object.
     */
    @Volatile
    private var instance: T? = null

    // Lazily creates the single instance with double-checked locking
    fun getInstance(arg: A): T {
        if (instance != null) {
            return instance!!
        }
        synchronized(this) {
            if (instance == null) {
                instance = constructor.invoke(arg)
            }
            return instance!!
        }
    }

    fun invoke(arg: A): T {
        return getInstance(arg)
    }
}
