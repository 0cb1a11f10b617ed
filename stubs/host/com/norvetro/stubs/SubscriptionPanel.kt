package com.norvetro.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.Closeable
import java.io.File
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

/**
 * Stand-in for the subscription panel (the brand's server is not available here): an HTTPS server
 * on localhost with a self-signed certificate that this JVM is made to trust. Every request gets
 * the file `body` of [dir] (a JSON list of configs, or a panel's plain-text notice) with the
 * response headers listed in its file `headers` (`Name: value` lines); both are read per request.
 */
class SubscriptionPanel(private val dir: File) : Closeable {
    private val server = MockWebServer()

    /** The subscription URL to hand to the app. */
    val url: String get() = "https://localhost:${server.port}/sub/demo"
    val requestCount: Int get() = server.requestCount

    fun start(): SubscriptionPanel {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = response()
        }
        server.start()
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory())
        return this
    }

    fun takeRequest(): RecordedRequest? = server.takeRequest(5, TimeUnit.SECONDS)

    private fun response(): MockResponse {
        val response = MockResponse().setBody(File(dir, "body").readText())
        File(dir, "headers").takeIf { it.exists() }?.readLines()?.filter { ':' in it }?.forEach { response.addHeader(it) }
        return response
    }

    override fun close() = server.shutdown()
}
