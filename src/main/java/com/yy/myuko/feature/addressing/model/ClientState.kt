package com.yy.myuko.feature.addressing.model

/** Where the addressing client is: not yet resolved, resolving, serving endpoints, or failed. */
enum class ClientState { Idle, Resolving, Ready, Failed }
