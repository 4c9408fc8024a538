package com.yy.myuko.api.secure.encryption

import io.ktor.util.pipeline.PipelinePhase

/** The request pipeline phase in which the encrypted transport encrypts the request body. */
val encryptRequestPhase: PipelinePhase = PipelinePhase("ApiEncryptRequest")
