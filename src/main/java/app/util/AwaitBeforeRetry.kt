package app.util

import kotlinx.coroutines.delay

/** The pause before LanguageFetcher tries once more. */
suspend fun awaitBeforeRetry() {
    delay(1000)
}
