/*
 * Lists four tabs, each tying a route object to a label, an outlined Material icon and a string
 * tag.
 */
package net.zenmelor.stock

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The route is typed Any, so each entry can carry its own route object; values() and ordinal
 * follow the declared order, Scan first.
 */
enum class Tab(
    val route: Any,
    val label: String,
    val icon: ImageVector,
    val tag: String,
) {
    Scan(ScanRoute, "Scan", Icons.Outlined.QrCodeScanner, "tab_scan"),
    Items(ItemsRoute, "Items", Icons.Outlined.Inventory2, "tab_items"),
    Receiving(ReceivingRoute, "Receiving", Icons.Outlined.MoveToInbox, "tab_receiving"),
    Picks(PicksRoute, "Picks", Icons.Outlined.Checklist, "tab_picks"),
}
