package cn.bd.wap.config

object AppConfig {

    private val domainDebug = "debug.app.example"

    private val domainRelease = "www.app.example"

    /**
     * Every URL below is built from this host.
     */
    private var currentDomain: String = domainRelease

    fun getUrl(protocol: String = "https"): String {
        return "$protocol://$currentDomain"
    }

    /**
     * The same host over both schemes, with no path or trailing slash.
     */
    fun getAllowedUrls(): List<String> {
        return listOf(
            "https://$currentDomain",
            "http://$currentDomain",
        )
    }

}
