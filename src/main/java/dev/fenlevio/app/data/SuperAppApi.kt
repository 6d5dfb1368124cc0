package dev.fenlevio.app.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * One client is shared by the built-in apps' APIs, SeafileApi and OpApi. The write and call timeouts keep OkHttp's defaults.
 */
internal val superClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()
