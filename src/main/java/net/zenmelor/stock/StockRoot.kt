/*
 * Builds the app's Compose root: a single navigation graph holding sign-in and the tab routes,
 * inside a Scaffold whose top and bottom bars appear only when the current destination belongs to
 * a tab. The start destination is picked once, from whether the application holds a token. A
 * LaunchedEffect hands session exits to StockRootExitCollector together with the batch, the nav
 * controller and the messenger. The messenger, a batch opener and the scaffold padding reach
 * descendants through composition locals. MainTopBar reads session and batch state to draw the
 * title, the batch count badge, the sign-out menu and the demo banner.
 */
package net.zenmelor.stock

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import net.zenmelor.stock.batch.BatchScreen
import net.zenmelor.stock.batch.BatchViewModel
import net.zenmelor.stock.items.ItemScreen
import net.zenmelor.stock.items.ItemsScreen
import net.zenmelor.stock.picks.PickScreen
import net.zenmelor.stock.picks.PicksScreen
import net.zenmelor.stock.receiving.PurchaseOrderScreen
import net.zenmelor.stock.receiving.PurchaseOrdersScreen
import net.zenmelor.stock.scan.ScanScreen
import net.zenmelor.stock.signin.SignInScreen
import net.zenmelor.stock.ui.CollectEvents
import net.zenmelor.stock.ui.LocalMessenger
import net.zenmelor.stock.ui.LocalOpenBatch
import net.zenmelor.stock.ui.LocalRootPadding
import net.zenmelor.stock.ui.Messenger
import net.zenmelor.stock.ui.tagsAsIds

/**
 * The app's nav host: sign-in and the tab routes in one graph. Owns the bottom-tab shell, the
 * Batch top-bar action, the overflow menu (Sign out), and reacts to session exits.
 */
@Composable
fun StockRoot(
    app: StockApplication,
    session: SessionViewModel,
    batch: BatchViewModel,
) {
    val nav = rememberNavController()
    // Keyed on the controller, so the same StockNav wrapper is kept across recompositions and
    // rebuilt only if nav itself changes.
    val stockNav = remember(nav) { StockNav(nav) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Remembered so LocalMessenger keeps one instance, bound to this snackbar host and this
    // composition's coroutine scope, for as long as StockRoot stays composed.
    val messenger = remember { Messenger(snackbar, scope) }

    // Evaluated once with no keys, so later token changes never move the start destination; after
    // that, leaving sign-in is done by explicit navigation.
    val start = remember {
        if (app.token() != null) ScanRoute else SignInRoute
    }

    // One listener for the whole app: the session ended → clear the batch + go to sign-in.
    LaunchedEffect(session) {
        // Keyed on the session instance: the collection runs for as long as this composition lives
        // and restarts only if a different SessionViewModel is passed in.
        session.exits.collect(StockRootExitCollector(batch, nav, messenger))
    }

    val backStack by nav.currentBackStackEntryAsState()
    val currentDestination = backStack?.destination
    // The first Tab whose route class appears anywhere in the current destination's hierarchy, or
    // null when none matches or the back stack is still empty.
    val currentTab = Tab.entries.firstOrNull { tab ->
        currentDestination?.hierarchy?.any { it.hasRoute(tab.route::class) } == true
    }
    // Top-level destination = any of the tabs (detail screens / sign-in aren't tabs → no chrome).
    val showChrome = currentTab != null

    CompositionLocalProvider(
        LocalMessenger provides messenger,
        LocalOpenBatch provides stockNav::batch,
    ) {
        // Called inside the provider block, so it runs where LocalMessenger and LocalOpenBatch are
        // already provided.
        CollectEvents(batch)
        // Content insets are zeroed; the scaffold padding is applied below and shared via LocalRootPadding.
        val noInsets = WindowInsets(0, 0, 0, 0)
        Scaffold(
            modifier = Modifier.tagsAsIds(),
            contentWindowInsets = noInsets,
            topBar = {
                if (showChrome) MainTopBar(session, batch, stockNav)
            },
            bottomBar = {
                if (showChrome) {
                    NavigationBar {
                        Tab.entries.forEach { tab ->
                            NavigationBarItem(
                                selected = tab == currentTab,
                                onClick = {
                                    if (tab != currentTab) {
                                        // Pops everything above ScanRoute and saves that state,
                                        // then restores any saved state for the target tab. For
                                        // example, on Items with an item detail on top, tapping
                                        // Picks saves Items plus the detail; tapping Items later
                                        // brings both back. Tapping the tab that is already
                                        // selected does nothing because of the guard above.
                                        nav.navigate(tab.route) {
                                            popUpTo(ScanRoute) { saveState = true }
                                            launchSingleTop = true
                                            restoreState = true
                                        }
                                    }
                                },
                                icon = { Icon(tab.icon, contentDescription = null) },
                                modifier = Modifier.testTag(tab.tag),
                                label = { Text(tab.label) },
                            )
                        }
                    }
                }
            },
            snackbarHost = {
                // With the bottom bar shown no extra inset is needed; without it, keep the snackbar
                // clear of the system navigation bar.
                val snackbarInsets = if (showChrome) WindowInsets(0, 0, 0, 0) else WindowInsets.navigationBars
                SnackbarHost(snackbar, Modifier.windowInsetsPadding(snackbarInsets))
            },
        ) { padding ->
            CompositionLocalProvider(LocalRootPadding provides padding) {
                NavHost(
                    navController = nav,
                    startDestination = start,
                    modifier = Modifier.padding(padding),
                ) {
                    composable<SignInRoute> {
                        SignInScreen(
                            onSignedIn = { demo ->
                                batch.reset()
                                session.onSignedIn(demo)
                                nav.navigate(ScanRoute) {
                                    popUpTo(nav.graph.id) { inclusive = true }
                                    launchSingleTop = true
                                }
                            },
                        )
                    }
                    // Every screen gets the shared StockNav; only Scan, Batch and Item also get
                    // the batch view model, and Batch also gets the session.
                    composable<ScanRoute> { ScanScreen(stockNav, batch) }
                    composable<ItemsRoute> { ItemsScreen(stockNav) }
                    composable<ReceivingRoute> { PurchaseOrdersScreen(stockNav) }
                    composable<PicksRoute> { PicksScreen(stockNav) }
                    composable<BatchRoute> { BatchScreen(stockNav, batch, session) }
                    composable<ItemRoute> { ItemScreen(stockNav, batch) }
                    composable<PoRoute> { PurchaseOrderScreen(stockNav) }
                    composable<PickRoute> { PickScreen(stockNav) }
                }
            }
        }
    }
}

/** The shared top bar: company title, Batch action (opens the batch view), overflow (Sign out), demo banner. */
@Composable
private fun MainTopBar(
    session: SessionViewModel,
    batch: BatchViewModel,
    nav: StockNav,
) {
    // Saveable, so an open menu stays open across configuration changes.
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    // Stacks the app bar and the optional demo banner, so the banner fills the Scaffold's topBar
    // slot directly under the bar.
    Column {
    TopAppBar(
        title = {
            Text(
                session.companyName ?: "Acme Inventory",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        actions = {
            val count = batch.batch.lines.size
            IconButton(onClick = nav::batch, modifier = Modifier.testTag("open_batch")) {
                // The badge and the spoken count follow the number of batch lines. With 3 lines,
                // the badge reads "3" and the description is "Batch, 3 items". With 0 lines, there
                // is no badge and the description is just "Batch".
                BadgedBox(badge = { if (count > 0) Badge { Text("$count") } }) {
                    Icon(
                        Icons.AutoMirrored.Outlined.ListAlt,
                        contentDescription = if (count > 0) "Batch, $count items" else "Batch",
                    )
                }
            }
            IconButton(onClick = { menuOpen = true }, modifier = Modifier.testTag("menu")) {
                // Opens the dropdown below; it closes again on dismissal or after Sign out is
                // picked.
                Icon(Icons.Outlined.MoreVert, contentDescription = "More")
            }
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                modifier = Modifier.tagsAsIds(),
            ) {
                // Shown only when both me and its staff are non-null. It is disabled and its click
                // does nothing, so it serves only as a label.
                session.me?.staff?.let { staff ->
                    DropdownMenuItem(
                        text = { Text("Signed in as ${staff.name} (${staff.roleLabel})") },
                        onClick = {},
                        enabled = false,
                    )
                }
                // While a sign-out is running, the label changes and the item is disabled, which
                // blocks repeated taps. A click closes the menu before calling signOut.
                DropdownMenuItem(
                    text = { Text(if (session.signingOut) "Signing out..." else "Sign out") },
                    enabled = !session.signingOut,
                    onClick = {
                        menuOpen = false
                        session.signOut()
                    },
                    modifier = Modifier.testTag("sign_out"),
                )
            }
        },
    )
    // Banner shown while signed in to the demo company.
    if (session.demo) {
        // Drawn full width under the app bar only while session.demo is true, using the secondary
        // container colours.
        Surface(
            color = MaterialTheme.colorScheme.secondaryContainer,
            modifier = Modifier.fillMaxWidth().testTag("demo_banner"),
        ) {
            // Capped at two lines and ellipsized, so a narrow screen cannot make the top bar grow
            // without limit.
            Text(
                "DEMO company — throwaway stock, unlimited & easily reset",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
    }
}
