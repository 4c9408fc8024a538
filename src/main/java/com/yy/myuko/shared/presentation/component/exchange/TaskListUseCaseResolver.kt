/*
 * Defers resolution of GetTaskListUseCase to Koin until this function object is invoked, then
 * returns whatever instance Koin supplies.
 */
package com.yy.myuko.shared.presentation.component.exchange

import com.yy.myuko.shared.domain.welfare.usecase.GetTaskListUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class TaskListUseCaseResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> GetTaskListUseCase {
    override fun invoke(): GetTaskListUseCase {
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        return scope.get<GetTaskListUseCase>(qualifier, parameters)
    }
}
