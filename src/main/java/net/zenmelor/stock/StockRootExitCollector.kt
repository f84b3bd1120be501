package net.zenmelor.stock

import kotlinx.coroutines.flow.FlowCollector
import androidx.navigation.NavHostController
import net.zenmelor.stock.batch.BatchViewModel
import net.zenmelor.stock.ui.Messenger

/**
 * Handles a session exit: clears the staged batch, returns to sign-in with the back
 * stack cleared, and explains an expired session.
 */
class StockRootExitCollector(
    private val batch: BatchViewModel,
    private val nav: NavHostController,
    private val messenger: Messenger,
) : FlowCollector<SessionViewModel.Exit> {

    override suspend fun emit(value: SessionViewModel.Exit) {
        // Reset first so staged items do not carry over into the next session.
        batch.reset()
        nav.navigate(SignInRoute) {
            // Popping the whole graph inclusively leaves nothing that back could return to.
            popUpTo(nav.graph.id) { inclusive = true }
            launchSingleTop = true
        }
        if (value == SessionViewModel.Exit.Expired) {
            messenger.show("Your session ended. Sign in again.")
        }
    }
}
