package net.zenmelor.stock.signin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.stock.R
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.ui.Notice
import net.zenmelor.stock.ui.StockViewModel

/** Email and password sign-in, or the demo company; the server's errors show under the fields or the form. */
@Composable
fun SignInScreen(onSignedIn: (demo: Boolean) -> Unit) {
    val vm: SignInViewModel = viewModel(factory = viewModelFactory {
        initializer {
            SignInViewModel(
                this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as StockApplication,
                createSavedStateHandle(),
            )
        }
    })
    // Navigates from the current composition, so a sign-in finishing after a configuration change
    // uses the new navigation controller.
    LaunchedEffect(vm.signedIn) { vm.signedIn?.let(onSignedIn) }
    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = vm.email,
            onValueChange = vm::onEmail,
            label = { Text("Email") },
            isError = vm.emailError != null,
            supportingText = vm.emailError?.let { error -> @Composable { Text(error) } },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            modifier = Modifier.fillMaxWidth().testTag("email"),
        )
        OutlinedTextField(
            value = vm.password,
            onValueChange = { vm.password = it },
            label = { Text("Password") },
            isError = vm.passwordError != null,
            supportingText = vm.passwordError?.let { error -> @Composable { Text(error) } },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { vm.signIn() }),
            modifier = Modifier.fillMaxWidth().testTag("password"),
        )
        vm.formError?.let { Notice(it, isError = true) }
        Button(
            onClick = vm::signIn,
            enabled = !vm.busy,
            modifier = Modifier.fillMaxWidth().testTag("sign_in"),
        ) { Text(if (vm.busy) "Signing in..." else "Sign in") }
        TextButton(
            onClick = vm::demo,
            enabled = !vm.busy,
            modifier = Modifier.fillMaxWidth().testTag("demo"),
        ) { Text("Try the demo company") }
    }
}

/** The sign-in form; the email is saved in [handle], the password only lives as long as the view model. */
class SignInViewModel(app: StockApplication, private val handle: SavedStateHandle) : StockViewModel(app) {
    var email by mutableStateOf(handle.get<String>(KEY_EMAIL).orEmpty())
        private set
    var password by mutableStateOf("")
    var busy by mutableStateOf(false)
        private set
    var emailError by mutableStateOf<String?>(null)
        private set
    var passwordError by mutableStateOf<String?>(null)
        private set
    var formError by mutableStateOf<String?>(null)
        private set

    /** Set once the token is saved: true for the demo company. */
    var signedIn by mutableStateOf<Boolean?>(null)
        private set

    fun onEmail(value: String) {
        email = value
        handle[KEY_EMAIL] = value
    }

    fun signIn() = start(false) { api.login(email, password, app.deviceName).token }

    fun demo() = start(true) { api.demo(app.deviceName).token }

    private fun start(demo: Boolean, call: suspend () -> String) {
        if (busy) return
        busy = true
        emailError = null
        passwordError = null
        formError = null
        viewModelScope.launch {
            try {
                app.saveToken(call())
                signedIn = demo
            } catch (e: ApiException) {
                val error = e.error
                if (error is ApiError.Validation) {
                    emailError = error.errors["email"]?.firstOrNull()
                    passwordError = error.errors["password"]?.firstOrNull()
                }
                // An error that names neither field shows above the buttons.
                if (emailError == null && passwordError == null) formError = error.userMessage
            }
            busy = false
        }
    }

    private companion object {
        const val KEY_EMAIL = "email"
    }
}
