package app.main

class DomainRefresh(private val resolver: DomainResolver) {
    fun run() {
        // Moves to the next domain, wrapping round, so that the retry reads another one.
        resolver.current = (resolver.current + 1) % resolver.domains.size
    }
}
