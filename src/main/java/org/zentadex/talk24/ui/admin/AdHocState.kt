/*
 * Describes the steps of running one ad-hoc command as a sealed state, and turns a command's
 * result form into plain text for display.
 */
package org.zentadex.talk24.ui.admin

import androidx.annotation.StringRes
import org.jivesoftware.smackx.commands.RemoteCommand
import org.jivesoftware.smackx.xdata.packet.DataForm

/** Where AdminCommandsViewModel stands with the command it runs. */
sealed class AdHocState {
    object Idle : AdHocState()
    object Discovering : AdHocState()
    object Executing : AdHocState()
    data class NeedInput(val command: RemoteCommand, val form: DataForm) : AdHocState()
    data class Completed(val message: String? = null, @StringRes val messageRes: Int? = null) : AdHocState()
    data class Error(@StringRes val messageRes: Int, val detail: String? = null) : AdHocState()
}

/** The result form as text: its title and instructions, then one "label: values" line per field. */
fun DataForm.adHocDataFormText(): String = buildList {
    title?.takeIf { it.isNotBlank() }?.let(::add)
    instructions.filter { it.isNotBlank() }.forEach(::add)
    fields.forEach { field ->
        val values = field.valuesAsString.filter { it.isNotBlank() }
        // Hidden fields and fields whose values are all blank add no line.
        if (field.type == org.jivesoftware.smackx.xdata.FormField.Type.hidden || values.isEmpty()) return@forEach
        val name = field.label?.takeIf { it.isNotBlank() } ?: field.fieldName.orEmpty()
        // The label wins over the field name, and with neither the values stand alone; a field
        // labelled Users with values a and b gives "Users: a, b".
        add(if (name.isBlank()) values.joinToString(", ") else "$name: ${values.joinToString(", ")}")
    }
}.joinToString("\n")
