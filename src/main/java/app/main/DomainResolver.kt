package app.main

/** The app's domains (host names, a port allowed) and the index of the current one. */
class DomainResolver(val domains: List<String>) {
    @Volatile
    var current = 0

    fun currentDomain(): String = domains[current]
}
