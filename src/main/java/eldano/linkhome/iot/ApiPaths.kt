/*
 * Holds the relative API endpoint paths and turns an endpoint name into a full HTTPS URL, using
 * the host and port in AppContext's current link info. Each path is a private constant read
 * through a matching public getter with the 2 suffix. Callers pass such a path to getApiUrl or
 * getServiceUrl, which both build the same v1.0 URL.
 */
package eldano.linkhome.iot

class ApiPaths {
    companion object {

        private val vcodePath = "sec/vcode"
        val vcodePath2: String
            get() = ApiPaths.vcodePath

        private val regPath = "app/reg"
        val regPath2: String
            get() = ApiPaths.regPath

        private val resetPath = "app/reset"
        val resetPath2: String
            get() = ApiPaths.resetPath

        private val chgPwdPath = "sec/chgpwd"
        val chgPwdPath2: String
            get() = ApiPaths.chgPwdPath

        private val loginPath = "app/login"
        val loginPath2: String
            get() = ApiPaths.loginPath

        private val exLoginPath = "app/exlogin"
        val exLoginPath2: String
            get() = ApiPaths.exLoginPath

        private val chgUserIdPath = "sec/chg/userid"
        val chgUserIdPath2: String
            get() = ApiPaths.chgUserIdPath

        private val chgNicknamePath = "sec/chg/nickname"
        val chgNicknamePath2: String
            get() = ApiPaths.chgNicknamePath

        private val changePwdPath = "app/changePwd"
        val changePwdPath2: String
            get() = ApiPaths.changePwdPath

        private val bindMobilePath = "sec/bind/mobile"

        private val verCheckPath = "sys/app/verCheck"
        private val bindEmailPath = "app/bindEMail"
        val bindEmailPath2: String
            get() = ApiPaths.bindEmailPath

        private val appSupportPath = "app/appSupport"
        val appSupportPath2: String
            get() = ApiPaths.appSupportPath

        fun getApiUrl(apiName: String): String? {
            return ApiPaths.getVersionedApiUrl("v1.0", apiName)
        }

        fun getServiceUrl(apiName: String): String? {
            return ApiPaths.getVersionedApiUrl("v1.0", apiName)
        }

        /**
         * The link info is looked up anew on each call, so a changed host or port applies to the
         * next URL built. getApiUrl and getServiceUrl both pass v1.0, so their results are
         * identical.
         */
        private fun getVersionedApiUrl(version: String, apiName: String): String? {
            val linkInfo = AppContext.getInstance().linkInfo() ?: return null
            return "https://" + AppContext.getInstance().linkInfo()?.host + ":" + AppContext.getInstance().linkInfo()?.port +
                    "/api/" + version + "/" + apiName
        }
    }
}
