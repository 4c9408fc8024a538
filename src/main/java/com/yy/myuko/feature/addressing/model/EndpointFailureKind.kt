package com.yy.myuko.feature.addressing.model

/** Why an endpoint attempt failed: the connection (timeout, DNS, TLS, refused), the protocol, or anything else. */
enum class EndpointFailureKind { Connection, Protocol, Other }
