/*
 * Forwards each state the flow emits to the view's handleViewState, in the order the states
 * arrive.
 */
package app.optimize

import kotlinx.coroutines.flow.FlowCollector

class ViewStateCollector(private val view: BaseOptimizeView) : FlowCollector<ViewState> {
    override suspend fun emit(value: ViewState) {
        view.handleViewState(value)
    }
}
