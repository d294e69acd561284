// Stand-in for the app-events SDK's crash guard (not here): an owner whose code threw is flagged,
// and flagged owners are skipped from then on.
package crashguard

object CrashGuard {

    private val crashing = HashSet<Any>()

    @Synchronized
    fun isCrashing(owner: Any): Boolean = owner in crashing

    @Synchronized
    fun handleThrowable(e: Throwable, owner: Any) {
        crashing.add(owner)
    }
}
