package com.yy.myuko.shared.presentation.screen.agreement

/** Where fetching an agreement text stands. */
sealed interface AgreementLoad {
    data object Loading : AgreementLoad

    /** The request failed or left no body to show. */
    data object Failed : AgreementLoad

    data class Loaded(val body: AgreementBody) : AgreementLoad
}
