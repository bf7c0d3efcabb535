/*
 * Builds the dialog for editing the server host, on the same pattern as the unique id dialog. The
 * field is prefilled with the current host, and OK passes any non-empty text to the activity's
 * onIpChange. Unlike that dialog, this one is cancelable, so back or an outside tap closes it
 * without any change.
 */
package ru.rallerel.gelios.tracker

import android.app.Activity
import android.app.Dialog
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.widget.EditText

class SettingsIpDialogFragment {
    interface OnChangeIpListener {
        fun onIpChange(newIp: String)
    }

    companion object {
        /**
         * The activity must implement OnChangeIpListener, or this cast throws ClassCastException.
         */
        fun newInstance(context: Activity, host: String): Dialog {
            val mListener = context as OnChangeIpListener
            val view =  context.layoutInflater.inflate(R.layout.dialog_settings_ip, null)
            // The input view in dialog_settings_ip carries the id uniqueId.
            val editText = view.findViewById<EditText>(R.id.uniqueId)
            editText.setText(host)

            val builder =  AlertDialog.Builder(ContextThemeWrapper(context,R.style.AppTheme_Dialog))
            builder.setTitle(R.string.server_ip).setView(view).setCancelable(true)
                    .setPositiveButton(android.R.string.ok) { dialog, which -> }

            val alert = builder.create()
            var alertReady = false
            // The click listener goes on the real button only after show, replacing the built-in
            // one that would always dismiss, so empty text leaves the dialog open. alertReady
            // keeps later shows from wiring the button again.
            alert.setOnShowListener { dialog ->
                if (alertReady == false) {
                    val button = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)

                    button.setOnClickListener {
                        if(editText.text != null && !TextUtils.isEmpty(editText.text)){
                            mListener.onIpChange(editText.text.toString())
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
