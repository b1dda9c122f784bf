/*
 * Hosts the app: a calculator that opens the vault when the stored passcode is entered, and a
 * single screen value that selects the vault, trash, browser and viewer screens along with the
 * chosen category, folder and file. Back moves up one level, and any ON_STOP outside the system
 * picker clears temporary files and returns to the calculator. Arithmetic runs on Double and is
 * formatted through BigDecimal.
 */
package com.bralelin.voxcalc

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bralelin.voxcalc.AppScreen.*
import java.io.File
import java.math.BigDecimal
import java.math.MathContext

@Composable
fun VoxCalcApp() {
    val context = LocalContext.current
    var screen by remember { mutableStateOf(CALCULATOR) }
    var category by remember { mutableStateOf(VaultCategory.PHOTOS) }
    var folder by remember { mutableStateOf<File?>(null) }
    var file by remember { mutableStateOf<File?>(null) }
    var viewerParent by remember { mutableStateOf(CATEGORY) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // ON_STOP while the picker flag is set is ignored, so adding files does not lock the vault.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && !VoxRuntimeFlags.externalPickerActive) {
                VaultCrypto.clearOldTempFiles(context)
                screen = CALCULATOR
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // Enabled only away from the calculator: the viewer returns to the screen it was opened from,
    // a folder to its category, trash contents to the trash list, vault home to the calculator and
    // the rest to vault home.
    BackHandler(screen != CALCULATOR) {
        screen = when (screen) {
            MEDIA_VIEWER -> viewerParent
            FOLDER -> CATEGORY
            TRASH_CATEGORY -> TRASH_HOME
            VAULT_HOME -> CALCULATOR
            else -> VAULT_HOME
        }
    }
    val openCategory = { next: AppScreen -> { opened: VaultCategory -> category = opened; screen = next } }
    // Records the current screen so that back from the viewer returns to the category or to the
    // folder.
    val openFile = { opened: File -> file = opened; viewerParent = screen; screen = MEDIA_VIEWER }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            when (screen) {
                CALCULATOR -> CalculatorScreen { screen = VAULT_HOME }
                VAULT_HOME -> CategoryList("Private Space", { categoryDir(context, it) }, openCategory(CATEGORY)) {
                    TextButton({ screen = TRASH_HOME }) { Text("Trash") }
                    Button({ screen = CALCULATOR }) { Text("Lock") }
                }
                CATEGORY -> FileBrowser(category, null, { folder = it; screen = FOLDER }, openFile)
                FOLDER -> FileBrowser(category, folder, {}, openFile)
                TRASH_HOME -> CategoryList("Trash", { trashDir(context, it) }, openCategory(TRASH_CATEGORY))
                TRASH_CATEGORY -> TrashCategoryScreen(category)
                MEDIA_VIEWER -> MediaViewerScreen(category, file)
            }
        }
    }
}

@Composable
fun CalculatorScreen(onUnlock: () -> Unit) {
    val prefs = LocalContext.current.getSharedPreferences("vox_prefs", Context.MODE_PRIVATE)
    var display by remember { mutableStateOf("") }
    fun press(key: Char) {
        // After an error the next key starts a new entry.
        val current = if (display == "Error") "" else display
        // An operator on an empty entry is ignored and otherwise replaces any trailing operators,
        // e.g. "12+" then x gives "12x".
        display = when (key) {
            'C' -> ""
            '⌫' -> current.dropLast(1)
            '=' -> {
                // With no stored passcode, the first entry of 4 to 8 digits followed by = becomes
                // the passcode and unlocks at once; other entries just calculate, e.g. "123="
                // shows 123.
                val passcode = prefs.getString("passcode", null)
                    ?: current.takeIf { it.matches(Regex("\\d{4,8}")) }?.also { prefs.edit().putString("passcode", it).apply() }
                if (current == passcode) return onUnlock()
                calculate(current)
            }
            in "+-x/" -> if (current.isEmpty()) current else current.trimEnd('+', '-', 'x', '/') + key
            else -> current + key
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Bottom) {
        Text(display, Modifier.fillMaxWidth(), style = MaterialTheme.typography.displayMedium, textAlign = TextAlign.End)
        listOf("C⌫/x", "789-", "456+", "123=", "0.").forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { key -> Button({ press(key) }, Modifier.weight(1f)) { Text("$key") } }
            }
        }
    }
}

/** x and / before + and -; "Error" for division by zero or a malformed input. */
fun calculate(expression: String): String = runCatching {
    // Rounding to 12 significant digits hides Double noise, e.g. 0.1+0.2 gives 0.3, and
    // stripTrailingZeros turns 24.0 into 24; any exception, including an empty entry, gives
    // "Error".
    BigDecimal(evaluate(expression)).round(MathContext(12)).stripTrailingZeros().toPlainString()
}.getOrDefault("Error")

private fun evaluate(expression: String): Double {
    // Splitting at the last + or - first, and at the last x or / only when none remains, makes x
    // and / bind tighter and keeps evaluation left to right: "8-2-1" splits into 8-2 and 1, giving
    // 5. A - at index 0 is never a split point.
    val plus = expression.lastIndexOfAny(charArrayOf('+', '-'))
    val split = if (plus > 0) plus else expression.lastIndexOfAny(charArrayOf('x', '/'))
    if (split < 0) return expression.toDouble()
    val left = evaluate(expression.take(split))
    val right = evaluate(expression.drop(split + 1))
    // Division by zero throws so that calculate shows Error instead of infinity.
    return when (expression[split]) {
        '+' -> left + right
        '-' -> left - right
        'x' -> left * right
        else -> if (right == 0.0) throw ArithmeticException("division by zero") else left / right
    }
}

@Composable
fun ScreenFrame(title: String, actions: @Composable RowScope.() -> Unit = {}, content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            actions()
        }
        content()
    }

/** Cancel shows when onDismiss is given. */
@Composable
fun VoxDialog(title: String, text: String, confirm: String? = "OK", onDismiss: (() -> Unit)? = null, onConfirm: () -> Unit = {}) =
    AlertDialog(
        onDismissRequest = { onDismiss?.invoke() },
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { confirm?.let { TextButton(onConfirm) { Text(it) } } },
        dismissButton = onDismiss?.let { { TextButton(it) { Text("Cancel") } } }
    )
