package com.yy.myuko.business.videodownload

import io.ktor.client.HttpClient

/** The HTTP client that downloads use, kept apart from the API client. */
class DownloadHttpClient(val client: HttpClient)
