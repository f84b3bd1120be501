package net.zenmelor.stock.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.stock.Item

/**
 * A detail screen: a top bar with [title] and Back, and [content] given the bar's padding. The
 * content insets are zero, since StockRoot's scaffold already pads its NavHost.
 */
@Composable
fun DetailScaffold(
    title: String,
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("back")) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        bottomBar = bottomBar,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        content = content,
    )
}

/**
 * [content] once [state] has a value; before that a spinner, or the error with Retry (and Sign in
 * when the session is gone). [modifier] applies to the spinner and the error only.
 */
@Composable
fun <T> LoadableContent(
    state: Loadable<T>,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onSignIn: () -> Unit,
    content: @Composable (T) -> Unit,
) {
    val value = state.value
    val error = state.error
    when {
        value != null -> content(value)
        error != null -> ErrorPane(error, onRetry, modifier, onSignIn)
        else -> Spinner(modifier)
    }
}

@Composable
internal fun Spinner(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** The error's message with Retry; a "Sign in" action too when [onSignIn] is given and the error is Unauthorized. */
@Composable
internal fun ErrorPane(
    error: ApiError,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onSignIn: (() -> Unit)? = null,
) {
    Column(
        modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(error.userMessage, textAlign = TextAlign.Center)
        Button(onClick = onRetry) { Text("Retry") }
        if (onSignIn != null && error is ApiError.Unauthorized) {
            OutlinedButton(onClick = onSignIn) { Text("Sign in") }
        }
    }
}

/** A label and its value on one row. */
@Composable
fun InfoRow(label: String, value: String, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(
            label,
            modifier = Modifier.weight(0.4f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(value, modifier = Modifier.weight(0.6f), style = MaterialTheme.typography.bodyMedium)
    }
}

/** A secondary line of text, e.g. "Nothing on order". */
@Composable
fun MutedLine(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A tinted message box: an error, or a plain note such as a result. */
@Composable
fun Notice(text: String, isError: Boolean = false, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (isError) colors.errorContainer else colors.secondaryContainer,
        contentColor = if (isError) colors.onErrorContainer else colors.onSecondaryContainer,
    ) {
        Text(text, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/** An item's name, SKU and stock on hand; tagged "item_<id>" when it can be tapped. */
@Composable
fun ItemCard(item: Item, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    val body: @Composable ColumnScope.() -> Unit = {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    item.sku,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(Fmt.units(item.onHand, item.unit) + " on hand", style = MaterialTheme.typography.bodyMedium)
        }
    }
    if (onClick == null) {
        OutlinedCard(modifier.fillMaxWidth(), content = body)
    } else {
        OutlinedCard(onClick, modifier.fillMaxWidth().testTag("item_${item.id}"), content = body)
    }
}

/** − / an editable number / +; the value never goes below 0. */
@Composable
fun QtyStepper(
    value: Int,
    onChange: (Int) -> Unit,
    tag: String,
    incTag: String,
    decTag: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    // The typed text is kept while it still reads as [value], so a cleared field stays empty.
    var text by remember { mutableStateOf(value.toString()) }
    val shown = if ((text.toIntOrNull() ?: 0) == value) text else value.toString()
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        IconButton(
            onClick = { onChange((value - 1).coerceAtLeast(0)) },
            enabled = value > 0,
            modifier = Modifier.testTag(decTag),
        ) { Icon(Icons.Filled.Remove, contentDescription = "Less") }
        OutlinedTextField(
            value = shown,
            onValueChange = { t ->
                text = t.filter(Char::isDigit).take(6)
                onChange(text.toIntOrNull() ?: 0)
            },
            label = { Text(label) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = MaterialTheme.typography.bodyLarge.copy(textAlign = TextAlign.Center),
            modifier = Modifier.width(80.dp).testTag(tag),
        )
        IconButton(
            onClick = { onChange(value + 1) },
            modifier = Modifier.testTag(incTag),
        ) { Icon(Icons.Filled.Add, contentDescription = "More") }
    }
}

/** A tappable order row: the number over its details, comma separated. */
@Composable
fun OrderRow(number: String, parts: List<String>, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(number, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
        Text(
            parts.joinToString(", "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
