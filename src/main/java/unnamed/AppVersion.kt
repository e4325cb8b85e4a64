/*
 * Read once, on first use, from a classpath properties file; if that resource is absent, the !!
 * throws.
 */
package unnamed

import java.util.Properties

/** The library's full version, as the build wrote it into the resource. */
val appVersionFull: String by lazy {
    val properties = Properties()
    object {}.javaClass.getResourceAsStream("/solnovia-version.properties")!!.use(properties::load)
    properties.getProperty("version")
}
