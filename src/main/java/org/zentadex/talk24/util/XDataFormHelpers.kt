/*
 * Reads trimmed answers from a Smack data form by field name, and keeps a list-single answer
 * within the options the field offers.
 */
package org.zentadex.talk24.util

import org.jivesoftware.smackx.xdata.FormField
import org.jivesoftware.smackx.xdata.ListSingleFormField
import org.jivesoftware.smackx.xdata.packet.DataForm

/**
 * Yields an empty string when the form is null, the field is missing or it has no values. Only the
 * first value is read.
 */
internal fun formValue(form: DataForm?, name: String): String =
    form?.fields?.firstOrNull { it.fieldName == name }?.valuesAsString?.firstOrNull()?.trim().orEmpty()

internal fun formValues(form: DataForm?, name: String): List<String> =
    form?.fields?.firstOrNull { it.fieldName == name }?.valuesAsString?.map(String::trim).orEmpty()

// Receiver forms of the two readers above, for parsers written as form.formValue("name").
@JvmName("formValueOf")
internal fun DataForm?.formValue(name: String): String = formValue(this, name)

@JvmName("formValuesOf")
internal fun DataForm?.formValues(name: String): List<String> = formValues(this, name)

/**
 * Falls back to the field's current value, then to the first option. With options a and b, "c"
 * submitted and current "b", the result is "b". With current "x", the result is "a".
 */
internal fun sanitizeSingleListAnswer(field: FormField, values: List<String>): String {
    val submitted = values.firstOrNull()?.trim().orEmpty()
    val allowed = field.ifPossibleAs(ListSingleFormField::class.java)
        ?.options
        ?.map { it.valueString }
        ?.filter(String::isNotBlank)
        .orEmpty()
    // A field with no non-blank options, including one that is not list-single, returns the
    // submission unchecked.
    if (allowed.isEmpty() || submitted in allowed) return submitted

    val current = field.firstValue?.trim().orEmpty()
    return when {
        current in allowed -> current
        else -> allowed.first()
    }
}
