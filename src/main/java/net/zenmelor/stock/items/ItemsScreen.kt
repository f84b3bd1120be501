package net.zenmelor.stock.items

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.StockNav
import net.zenmelor.stock.ui.CollectEvents
import net.zenmelor.stock.ui.ItemCard
import net.zenmelor.stock.ui.PagedList

/** The Items tab: a search field over the paged item list; a tap opens the item. */
@Composable
fun ItemsScreen(nav: StockNav) {
    val vm: ItemsViewModel = viewModel(factory = viewModelFactory {
        initializer {
            ItemsViewModel(
                app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as StockApplication,
                handle = createSavedStateHandle(),
            )
        }
    })
    CollectEvents(vm)
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = vm.query,
            onValueChange = vm::onQuery,
            singleLine = true,
            label = { Text("Search name or SKU") },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("items_search"),
        )
        PagedList(
            pager = vm.list,
            onRefresh = vm::refresh,
            emptyText = if (vm.query.isBlank()) "No items yet" else "No items match \"${vm.query.trim()}\"",
            tag = "items_list",
            modifier = Modifier.weight(1f),
        ) { item ->
            ItemCard(item, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), onClick = { nav.item(item.id) })
        }
    }
}
