/*
 * Acts as a plain () -> GetSearchConfigUseCase that looks up the use case in Koin on every call.
 * The lookup is only done when the function is invoked.
 */
package com.yy.myuko.shared.presentation.screen.search

import com.yy.myuko.shared.domain.search.usecase.GetSearchConfigUseCase

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class GetSearchConfigUseCaseProvider(
	private val provider: KoinComponent,
	private val qualifier: Qualifier?,
	private val parameter: (() -> ParametersHolder)?
) : Function0<GetSearchConfigUseCase> {

	override operator fun invoke(): GetSearchConfigUseCase {
		// A provider that owns a Koin scope resolves from that scope; any other component falls
		// back to the root scope.
		val scope =
			(provider as? KoinScopeComponent)?.scope ?: provider.getKoin().scopeRegistry.rootScope
		// qualifier and parameter pass straight through, and a null value means none is used.
		return scope.get(
			clazz = GetSearchConfigUseCase::class,
			qualifier = qualifier,
			parameters = parameter
		)
	}
}
