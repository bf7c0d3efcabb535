/*
 * Builds the dialog in which the user edits the unique id; despite its name, it is not a fragment.
 * newInstance inflates the layout and prefills the field. It wires the OK button so that only a
 * non-empty value is handed to the hosting activity, which must implement
 * OnChangeUniqueIdListener.
 */
package ru.rallerel.gelios.tracker

import android.app.Activity
import android.app.Dialog
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.widget.EditText

class SettingsDialogFragment {
    interface OnChangeUniqueIdListener {
        fun onChange(uniqueId: String)
    }

    companion object {
        fun newInstance(context: Activity, uniqueId: String): Dialog {
            // Throws ClassCastException when the activity does not implement the listener.
            val mListener = context as OnChangeUniqueIdListener
            val view =  context.layoutInflater.inflate(R.layout.dialog_settings, null)
            val editText = view.findViewById<EditText>(R.id.uniqueId)
            editText.setText(uniqueId)

            val builder =  AlertDialog.Builder(ContextThemeWrapper(context,R.style.AppTheme_Dialog))
            // Not cancelable, so back or an outside tap cannot close it; only confirming a
            // non-empty id does.
            builder.setTitle(R.string.settings).setView(view).setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { dialog, which -> }

            val alert = builder.create()
            var alertReady = false
            // The empty OK handler only makes the button exist. Replacing its click listener after
            // show keeps the dialog open on empty input, where the built-in handler would always
            // dismiss it. alertReady limits this wiring to the first show.
            alert.setOnShowListener { dialog ->
                if (alertReady == false) {
                    val button = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)

                    button.setOnClickListener {
                        if(editText.text != null && !TextUtils.isEmpty(editText.text)){
                            mListener.onChange(editText.text.toString())
                            dialog.dismiss()
                        }
                    }
                    alertReady = true
                }
            }

            return alert
        }
    }
}
