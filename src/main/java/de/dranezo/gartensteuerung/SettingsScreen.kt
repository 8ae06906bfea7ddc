/*
 * Shows the controller's automation rules from the view model's state and lets the user add and
 * delete them. The rule list, and any error message, come from uiState, so the screen redraws
 * whenever the view model publishes a new state. The four form fields live only in this
 * composable's remembered state, and they are read and checked only when "Hinzufügen" is tapped.
 * Adding and deleting only call the view model; a new or removed rule shows up on screen once the
 * view model's state changes.
 */
package de.dranezo.gartensteuerung

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Die Automatisierungsregeln des Controllers: jede Regel mit einem Knopf zum Löschen, darunter ein
 * Formular für eine neue Regel. Alle Aktionen gehen über das SettingsViewModel.
 */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel) {
    // Each new state emitted by the view model recomposes the screen, refreshing both the rule
    // list and the error check below.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Wie auf dem Hauptbildschirm: jede Fehlermeldung einmal als Toast, danach gelöscht.
    LaunchedEffect(uiState.errorMessage) {
        uiState.errorMessage?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            // Clearing the message sets the effect's key back to null, so a later error with the
            // same text counts as a change and is shown again; the null pass itself shows nothing
            // because of the let.
            viewModel.clearErrorMessage()
        }
    }

    // Wie im SettingsDialog werden die Zahlen als Text gehalten und erst beim Hinzufügen gelesen.
    var device by remember { mutableStateOf("") }
    // The fields keep what was typed across recompositions and are not emptied after a rule is
    // added, so the next rule starts from the previous input.
    var type by remember { mutableStateOf("") }
    var duration by remember { mutableStateOf("") }
    var threshold by remember { mutableStateOf("") }

    // The column scrolls so that a long rule list doesn't push the form off the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text(text = "Automatisierung", fontSize = 24.sp)
        Spacer(modifier = Modifier.height(16.dp))
        // Rules appear in the order of the list in the state.
        uiState.rules.forEach { rule ->
            Card(
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
            ) {
                Row(
                    modifier = Modifier.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A rule without a threshold gets no suffix: AutomationRule("lamp", "time",
                    // 60, 30) reads "lamp (time): Dauer 60, Schwellwert 30", and with a null
                    // threshold it ends after "Dauer 60".
                    val thresholdText = rule.threshold?.let { ", Schwellwert $it" } ?: ""
                    Text(
                        text = "${rule.device} (${rule.type}): Dauer ${rule.duration}$thresholdText",
                        modifier = Modifier.weight(1f)
                    )
                    // A rule is identified only by its device and type, the same pair the delete
                    // call sends.
                    TextButton(onClick = { viewModel.removeAutomationRule(rule.device, rule.type) }) {
                        Text(text = "Löschen")
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text(text = "Neue Regel", fontSize = 20.sp)
        OutlinedTextField(
            value = device,
            onValueChange = { device = it },
            label = { Text("Gerät") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = type,
            onValueChange = { type = it },
            label = { Text("Typ") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = duration,
            onValueChange = { duration = it },
            label = { Text("Dauer") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = threshold,
            onValueChange = { threshold = it },
            label = { Text("Schwellwert") },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            // An empty or non-numeric duration, or a threshold that is neither empty nor a number, is
            // not sent and the form stays as it is. An empty threshold means none.
            Button(onClick = {
                val durationValue = duration.toIntOrNull()
                val thresholdValue = threshold.toIntOrNull()
                if (durationValue != null && (threshold.isEmpty() || thresholdValue != null)) {
                    // Device and type are sent exactly as typed. For example, duration "90" with
                    // an empty threshold sends AutomationRule(device, type, 90, null).
                    viewModel.addAutomationRule(AutomationRule(device, type, durationValue, thresholdValue))
                }
            }) {
                Text(text = "Hinzufügen")
            }
        }
    }
}
