/*
 * Builds the main Compose screen of the garden control app. The activity only applies the theme
 * and shows GartensteuerungScreen. That screen collects MainUiState from MainViewModel and passes
 * state and callbacks down to stateless composables: a header with sensor values, one button group
 * per device, the timer and settings dialogs, and a button that opens SettingsActivity. User
 * actions go back to the view model as callbacks, the view model publishes a new state, and the
 * screen recomposes. Dialogs are shown only while their state fields are set, so closing one means
 * the view model has to clear its field.
 */
package de.dranezo.gartensteuerung

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import de.dranezo.gartensteuerung.ui.theme.GartensteuerungTheme
import java.util.Locale

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Alle Inhalte, auch das Theme, werden innerhalb von setContent definiert.
        setContent {
            // The theme wraps the screen so that every Material component below picks up its
            // colors and typography.
            GartensteuerungTheme {
                // Der GartensteuerungScreen ist die Hauptkomponente innerhalb des Themes.
                GartensteuerungScreen()
            }
        }
    }
}

/**
 * With no key, viewModel() returns the instance scoped to the hosting owner, so recompositions and
 * configuration changes reuse one MainViewModel instead of creating new ones.
 */
@Composable
fun GartensteuerungScreen(
    mainViewModel: MainViewModel = viewModel()
) {
    // collectAsState without an initial value reads the current StateFlow value at once, and every
    // new MainUiState recomposes the parts that read it.
    val uiState by mainViewModel.uiState.collectAsState()
    val context = LocalContext.current

    // The effect is keyed on the message, so each new non-null text shows one toast. Clearing the
    // message afterwards sets the key back to null, so a later identical text changes the key
    // again and is shown again. Without the clear, a repeated equal message would not restart the
    // effect.
    LaunchedEffect(uiState.errorMessage) {
        uiState.errorMessage?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            mainViewModel.clearErrorMessage()
        }
    }

    // The dialog is in the composition only while the flag is true. Its remembered field state is
    // dropped when it closes, so each opening seeds the fields again from the stored host and
    // port.
    if (uiState.showSettingsDialog) {
        SettingsDialog(
            currentHost = mainViewModel.getHost(),
            currentPort = mainViewModel.getPort(),
            onDismiss = { mainViewModel.dismissSettingsDialog() },
            onSave = { host, port -> mainViewModel.saveSettings(host, port) }
        )
    }

    // A non-null device name both opens the dialog and names the device to time. onTimeSelected
    // does not dismiss anything here, so the dialog stays until the view model resets
    // showTimerDialogForDevice.
    uiState.showTimerDialogForDevice?.let { device ->
        TimerSelectionDialog(
            deviceName = device,
            onDismiss = { mainViewModel.dismissTimerDialog() },
            onTimeSelected = { duration ->
                mainViewModel.startTimer(device, duration)
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Header(
            sensorData = uiState.sensorData,
            onSettingsClick = { mainViewModel.showSettingsDialog() }
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The method references pass the view model functions straight through, and both receive
        // the device name string that DeviceButtonGroup supplies.
        DeviceControls(
            uiState = uiState,
            onDeviceToggle = mainViewModel::toggleDeviceState,
            onShowTimerDialog = mainViewModel::showTimerDialog
        )
        // The weighted spacer takes all remaining height, which pushes SystemButtons to the bottom
        // of the column.
        Spacer(modifier = Modifier.weight(1f))
        SystemButtons()
    }
}

/**
 * Formats with the German locale, so decimals use a comma: temperature 21.46, humidity 55.4 and
 * light 1200 give "21,5°C, 55%, 1200lx", where %% prints a literal percent sign. A single missing
 * value prints as 0 rather than hiding the text. Only a null SensorData shows the loading text
 * instead.
 */
@Composable
fun Header(sensorData: SensorData?, onSettingsClick: () -> Unit) {
    val sensorText = if (sensorData != null) {
        String.format(
            Locale.GERMAN,
            "%.1f°C, %.0f%%, %.0flx",
            sensorData.temperature ?: 0f,
            sensorData.humidity ?: 0f,
            sensorData.light ?: 0f
        )
    } else {
        "Lade Sensordaten..."
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) lets the title take up all free width, so the sensor text and the gear button
        // sit at the right edge.
        Text(
            text = "Garten Steuerung",
            modifier = Modifier.weight(1f),
            fontSize = 24.sp
        )

        Text(
            text = sensorText,
            fontSize = 14.sp,
            textAlign = TextAlign.End
        )

        IconButton(
            onClick = onSettingsClick,
            content = { Text("⚙️", fontSize = 24.sp) }
        )
    }
}

/**
 * These four German names are the only identifiers this screen hands to the callbacks. The view
 * model therefore receives "Laterne", "Baumlicht", "Wasser" or "Vulkan" for toggles and timers.
 */
@Composable
fun DeviceControls(
    uiState: MainUiState,
    onDeviceToggle: (String) -> Unit,
    onShowTimerDialog: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        DeviceButtonGroup(
            deviceName = "Laterne",
            deviceState = uiState.lamp,
            offIcon = R.drawable.lamp_off,
            onIcon = R.drawable.lamp_on,
            timedIcon = R.drawable.lamp_timed,
            onToggle = onDeviceToggle,
            onShowTimerDialog = onShowTimerDialog
        )

        DeviceButtonGroup(
            deviceName = "Baumlicht",
            deviceState = uiState.treeLight,
            offIcon = R.drawable.tree_light_off,
            onIcon = R.drawable.tree_light_on,
            timedIcon = R.drawable.tree_light_timed,
            onToggle = onDeviceToggle,
            onShowTimerDialog = onShowTimerDialog
        )

        DeviceButtonGroup(
            deviceName = "Wasser",
            deviceState = uiState.water,
            offIcon = R.drawable.water_off,
            onIcon = R.drawable.water_on,
            timedIcon = R.drawable.water_timed,
            onToggle = onDeviceToggle,
            onShowTimerDialog = onShowTimerDialog
        )

        DeviceButtonGroup(
            deviceName = "Vulkan",
            deviceState = uiState.vulcan,
            offIcon = R.drawable.vulcan_off,
            onIcon = R.drawable.vulcan_on,
            timedIcon = R.drawable.vulcan_timed,
            onToggle = onDeviceToggle,
            onShowTimerDialog = onShowTimerDialog
        )
    }
}

/**
 * The left image shows the manual state and toggles it. The right image shows the timer state and
 * opens the timer dialog. The icons are drawable resource ids. The idle timer icon is the shared
 * stoppuhr drawable for every device, so only the active timer icon is specific to a device. The
 * two images read independent flags, so both can show their active icon at the same time.
 */
@Composable
fun DeviceButtonGroup(
    deviceName: String,
    deviceState: DeviceState,
    offIcon: Int,
    onIcon: Int,
    timedIcon: Int,
    onToggle: (String) -> Unit,
    onShowTimerDialog: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = deviceName,
            modifier = Modifier.weight(1f),
            fontSize = 22.sp
        )

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                painter = painterResource(
                    id = if (deviceState.isManualOn) onIcon else offIcon
                ),
                contentDescription = "$deviceName Manuell",
                modifier = Modifier
                    .size(64.dp)
                    .clickable { onToggle(deviceName) }
            )

            Spacer(modifier = Modifier.width(8.dp))

            Image(
                painter = painterResource(
                    id = if (deviceState.isTimerActive) timedIcon else R.drawable.stoppuhr
                ),
                contentDescription = "$deviceName Timer",
                modifier = Modifier
                    .size(64.dp)
                    .clickable { onShowTimerDialog(deviceName) }
            )
        }
    }
}

/**
 * Offers fixed durations. The label is shown on the button, and the seconds value is what
 * onTimeSelected receives, so "5m" sends 300. mapOf keeps insertion order, so the buttons run from
 * shortest to longest.
 */
@Composable
fun TimerSelectionDialog(
    deviceName: String,
    onDismiss: () -> Unit,
    onTimeSelected: (Int) -> Unit
) {
    val timeOptions = mapOf(
        "10s" to 10,
        "30s" to 30,
        "1m" to 60,
        "5m" to 300,
        "1h" to 3600
    )

    // Tapping outside the dialog or pressing back calls the same onDismiss as the Abbrechen
    // button.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = "Timer für $deviceName", fontSize = 20.sp)
                Spacer(modifier = Modifier.height(16.dp))
                timeOptions.forEach { (label, seconds) ->
                    Button(
                        onClick = { onTimeSelected(seconds) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(text = label)
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                TextButton(onClick = onDismiss) {
                    Text(text = "Abbrechen")
                }
            }
        }
    }
}


/**
 * Host and port are edited as local text state, so typing does not reach the view model until
 * Speichern is pressed. The fields are remembered from the first values only, so changes to
 * currentHost or currentPort while the dialog is open do not replace the typed text.
 */
@Composable
fun SettingsDialog(
    currentHost: String,
    currentPort: Int,
    onDismiss: () -> Unit,
    onSave: (String, Int) -> Unit
) {
    var host by remember { mutableStateOf(currentHost) }
    var port by remember { mutableStateOf(currentPort.toString()) }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(text = "Einstellungen", fontSize = 20.sp)
                Spacer(modifier = Modifier.height(16.dp))
                OutlinedTextField(
                    value = host,
                    onValueChange = { host = it },
                    label = { Text("Host") },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = port,
                    onValueChange = { port = it },
                    label = { Text("Port") },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onDismiss) {
                        Text(text = "Abbrechen")
                    }
                    // Port text that does not parse as an integer, such as "80a" or an empty
                    // field, makes Speichern do nothing. Any integer is passed on, for example 0
                    // or 99999, and the host string goes through exactly as typed.
                    TextButton(onClick = { port.toIntOrNull()?.let { onSave(host, it) } }) {
                        Text(text = "Speichern")
                    }
                }
            }
        }
    }
}

/**
 * Opens SettingsActivity as a separate screen, which is a different route from the SettingsDialog
 * behind the gear icon. The activity is started from the composition's context.
 */
@Composable
fun SystemButtons() {
    val context = LocalContext.current

    Row(
        modifier = Modifier.padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Button(
            onClick = {
                context.startActivity(Intent(context, SettingsActivity::class.java))
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            content = {
                Text(
                    text = "Einstellungen",
                    fontSize = 18.sp
                )
            }
        )
    }
}

/**
 * Renders the full screen inside the app theme for the design-time preview, using the default view
 * model rather than a prepared state.
 */
@Preview(showBackground = true)
@Composable
fun GartensteuerungScreenPreview() {
    GartensteuerungTheme {
        GartensteuerungScreen()
    }
}
