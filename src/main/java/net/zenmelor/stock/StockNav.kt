package net.zenmelor.stock

import androidx.navigation.NavHostController

/** Navigation actions for the screens, so route construction stays in one place. */
class StockNav(private val nav: NavHostController) {

    /**
     * launchSingleTop keeps a repeated tap from stacking the same screen twice.
     */
    fun item(id: Long) = nav.navigate(ItemRoute(id)) { launchSingleTop = true }

    fun po(id: Long) = nav.navigate(PoRoute(id)) { launchSingleTop = true }

    fun pick(id: Long) = nav.navigate(PickRoute(id)) { launchSingleTop = true }

    fun batch() = nav.navigate(BatchRoute) { launchSingleTop = true }

    /** Sign-in with the whole graph popped, so Back can't return to a signed-in screen. */
    fun signIn() = nav.navigate(SignInRoute) {
        popUpTo(nav.graph.id) { inclusive = true }
        launchSingleTop = true
    }

    fun back() {
        nav.popBackStack()
    }
}
