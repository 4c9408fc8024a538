package com.yy.myuko.business.skins.cache

import io.ktor.client.HttpClient

/** The HTTP client image loaders fetch with. */
class ImageLoaderHttpClient(val client: HttpClient)
