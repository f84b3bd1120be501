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

    fun back() {
        nav.popBackStack()
    }
}
