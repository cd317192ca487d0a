package eldano.linkhome.iot

/**
 * The platform's answer to the app version check.
 */
class VersionInfo {
    var hasUpdate: Boolean = false
    var downloadUrl: String? = null
}
