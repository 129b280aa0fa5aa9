/*
 * Extension functions give DialogBuilder a small DSL. show applies an init block to the builder
 * and then shows it. The other functions wrap the AlertDialog.Builder setters, adapting the
 * two-argument click listeners to lambdas that take only the DialogInterface.
 */
package app.iap

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.dialog.DialogBuilder

// Applies init, then shows the dialog
fun DialogBuilder.show(init: DialogBuilder.() -> Unit): AlertDialog {
    init()
    // Resolves to the builder's member show(), not this extension, because members win over
    // extensions.
    return show()
}

fun DialogBuilder.title(res: Int) {
    setTitle(res)
}

fun DialogBuilder.message(text: String) {
    setMessage(text)
}

fun DialogBuilder.setMessage(text: String) = message(text)

fun DialogBuilder.cancelable(value: Boolean) {
    setCancelable(value)
}

/**
 * The default onClick does nothing, and the dialog still dismisses itself after the press.
 */
fun DialogBuilder.positiveButton(res: Int, onClick: (DialogInterface) -> Unit = {}) {
    setPositiveButton(res) { dialog, _ -> onClick(dialog) }
}

fun DialogBuilder.negativeButton(res: Int, onClick: (DialogInterface) -> Unit = {}) {
    setNegativeButton(res) { dialog, _ -> onClick(dialog) }
}

// The neutral button
fun DialogBuilder.addButton(res: Int, onClick: (DialogInterface) -> Unit) {
    setNeutralButton(res) { dialog, _ -> onClick(dialog) }
}

fun DialogBuilder.addPositiveButton(text: String, onClick: (DialogInterface) -> Unit) {
    setPositiveButton(text) { dialog, _ -> onClick(dialog) }
}

fun DialogBuilder.addPositiveButton(res: Int, onClick: (DialogInterface) -> Unit) {
    setPositiveButton(res) { dialog, _ -> onClick(dialog) }
}

fun DialogBuilder.singleChoiceItems(items: Array<String>, checked: Int, onClick: (DialogInterface, Int) -> Unit) {
    setSingleChoiceItems(items, checked) { dialog, which -> onClick(dialog, which) }
}
