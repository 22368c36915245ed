/*
 * Runs XMPP ad-hoc command sessions against one JID for a Compose screen: it discovers the
 * available commands, starts one, submits filled-in forms, cancels, and turns the command's
 * resulting status into a UI state. Network work runs in viewModelScope under 15-second timeouts,
 * and the execute, complete, next and cancel calls are moved to the IO dispatcher. The observable
 * state is the shared hand-off point: entry points set Discovering or Executing first, and then
 * processCommandState or an error branch replaces it. The RemoteCommand held in NeedInput has to
 * be passed back to submitForm or cancelCommand to continue the same session.
 */
package org.zentadex.talk24.ui.admin

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jivesoftware.smackx.commands.AdHocCommand
import org.jivesoftware.smackx.commands.RemoteCommand
import org.jivesoftware.smackx.disco.packet.DiscoverItems
import org.jivesoftware.smackx.xdata.FormField
import org.jivesoftware.smackx.xdata.form.FillableForm
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager

class AdminCommandsViewModel(
    private val xmppManager: XmppManager,
    val jid: String
) : ViewModel() {

    /**
     * Only this class can change it, so the screen can rely on every transition coming from the
     * methods below.
     */
    var state by mutableStateOf<AdHocState>(AdHocState.Idle)
        private set

    /**
     * On a failed refresh this keeps the last successful list, because only the success path
     * writes it.
     */
    private val _commands = MutableStateFlow<List<DiscoverItems.Item>>(emptyList())
    val commands = _commands.asStateFlow()

    init {
        // Discovery starts as soon as the ViewModel is built, so the screen opens in Discovering.
        refreshCommands()
    }

    fun refreshCommands() {
        state = AdHocState.Discovering
        viewModelScope.launch {
            try {
                // A timeout throws TimeoutCancellationException, which is an Exception, so the
                // catch below turns it into an Error state.
                val items = withTimeout(15000) {
                    xmppManager.discoverAdHocCommands(jid)
                }
                _commands.value = items
                state = AdHocState.Idle
            } catch (e: Exception) {
                state = AdHocState.Error(
                    R.string.admin_command_discovery_failed,
                    xmppManager.userSafeError(e)
                )
            } finally {
                // This resets only when neither the try nor the catch replaced Discovering, so an
                // Idle or Error set above is kept.
                if (state is AdHocState.Discovering) {
                    state = AdHocState.Idle
                }
            }
        }
    }

    fun startCommand(node: String) {
        viewModelScope.launch {
            state = AdHocState.Executing
            try {
                val command = xmppManager.getRemoteCommand(jid, node)
                // With no command object there is nothing to execute, so the method stops before
                // any network call.
                if (command == null) {
                    state = AdHocState.Error(R.string.admin_command_init_failed)
                    return@launch
                }

                withTimeout(15000) {
                    withContext(Dispatchers.IO) { command.execute() }
                }
                
                processCommandState(command)
            } catch (e: Exception) {
                state = AdHocState.Error(
                    R.string.admin_command_execution_failed,
                    xmppManager.userSafeError(e)
                )
            } finally {
                // Same guard as in refreshCommands: a NeedInput, Completed or Error set above
                // survives.
                if (state is AdHocState.Executing) {
                    state = AdHocState.Idle
                }
            }
        }
    }

    fun submitForm(command: RemoteCommand, answers: Map<String, List<String>>) {
        viewModelScope.launch {
            state = AdHocState.Executing
            try {
                val form = FillableForm(command.form)
                
                answers.forEach { (variable, values) ->
                    if (values.isEmpty() || values.all { it.isBlank() }) return@forEach
                    val field = form.getField(variable) ?: return@forEach
                    // Each value is cut to 2048 characters before it is typed by field kind.
                    val safeValues = values.map { it.take(2048) }
                    when (field.type) {
                        // Multi-value fields get a list with blanks dropped, capped at 20 entries;
                        // for example ["a", " ", "b"] becomes ["a", "b"].
                        FormField.Type.text_multi,
                        FormField.Type.list_multi,
                        FormField.Type.jid_multi -> form.setAnswer(
                            variable,
                            safeValues
                                .flatMap { it.split(*charArrayOf()) }
                                .filter { it.isNotBlank() }
                                .take(20)
                        )
                        // Only the first value counts, and "true" in any letter case gives true,
                        // while anything else gives false.
                        FormField.Type.bool -> form.setAnswer(
                            variable,
                            safeValues.firstOrNull()?.toBoolean() ?: false
                        )
                        else -> form.setAnswer(variable, safeValues.firstOrNull() ?: "")
                    }
                }

                // complete is tried first. If it fails, the command falls back to next, except for
                // nodes with the talk24- or api-commands/ prefixes, whose failure goes to the
                // outer catch.
                try {
                    withTimeout(15000) {
                        withContext(Dispatchers.IO) { command.complete(form) }
                    }
                } catch (e: Exception) {
                    Log.w("AdminCommands", "Complete failed", e)
                    if (
                        command.node.startsWith("talk24-") ||
                        command.node.startsWith("api-commands/")
                    ) {
                        throw e
                    }
                    withTimeout(15000) {
                        withContext(Dispatchers.IO) { command.next(form) }
                    }
                }
                
                processCommandState(command)
                
            } catch (e: Exception) {
                Log.e("AdminCommands", "Command submission failed", e)
                state = AdHocState.Error(
                    R.string.admin_command_submission_failed,
                    xmppManager.userSafeError(e)
                )
            }
        }
    }

    /**
     * Any error from cancel is swallowed, and the UI returns to Idle in every case.
     */
    fun cancelCommand(command: RemoteCommand) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { command.cancel() }
            } catch (e: Exception) {
                // Ignore
            }
            state = AdHocState.Idle
        }
    }

    private fun processCommandState(command: RemoteCommand) {
        val status = command.status
        
        // Any status other than executing or completed, such as canceled, ends in Idle.
        state = when (status) {
            AdHocCommand.Status.executing -> {
                val form = command.form
                if (form != null) {
                    // An executing command that sends a form needs more input; without a form, it
                    // shows an in-progress message instead.
                    AdHocState.NeedInput(command, form)
                } else {
                    AdHocState.Completed(
                        messageRes = R.string.admin_command_in_progress
                    )
                }
            }
            AdHocCommand.Status.completed -> {
                val notes = command.notes
                val message = notes.joinToString("\n") { it.value }
                val formText = command.form?.adHocDataFormText().orEmpty()
                // With notes "Done" and no form text, the message is "Done". If both are blank,
                // message is null and messageRes falls back to command_success.
                val combined = listOf(message, formText)
                    .filter { it.isNotBlank() }
                    .joinToString("\n\n")
                AdHocState.Completed(
                    message = combined.takeIf { it.isNotBlank() },
                    messageRes = R.string.command_success.takeIf { combined.isBlank() }
                )
            }
            else -> AdHocState.Idle
        }
    }
}
