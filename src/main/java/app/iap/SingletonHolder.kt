package app.iap

abstract class SingletonHolder(private val constructor: (Any?) -> Any?) {
    /**
     * Volatile makes a fully built instance visible to threads taking the unlocked fast path.
     */
    @Volatile
    private var instance: Any? = null

    // Lazily creates the single instance with double-checked locking
    fun getInstance(arg: Any?): Any {
        if (instance != null) {
            return instance!!
        }
        synchronized(this) {
            if (instance == null) {
                // arg is used only on this first creation, and later calls ignore theirs. A null
                // result makes the !! below throw.
                instance = constructor.invoke(arg)
            }
            return instance!!
        }
    }

    fun invoke(arg: Any?): Any {
        return getInstance(arg)
    }
}
