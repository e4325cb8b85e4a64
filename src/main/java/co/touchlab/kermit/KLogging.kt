/*
 * Tags the Logger with the enclosing class's simple name, or with this class's own name when
 * nothing encloses it.
 */
package co.touchlab.kermit

/**
 * Base for a class's companion object: gives it a [Logger] tagged with the enclosing class's name.
 */
open class KLogging {
    val logger: Logger = Logger.withTag(javaClass.enclosingClass?.simpleName ?: javaClass.simpleName)
}
