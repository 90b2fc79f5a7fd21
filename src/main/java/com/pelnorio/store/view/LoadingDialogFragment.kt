/*
 * Shows a progress dialog with a message that the user cannot dismiss. newInstance puts the
 * message into the fragment's arguments, onCreate reads it into mMessageText, and onCreateDialog,
 * which the framework calls after onCreate, places it in the inflated layout.
 */
package com.pelnorio.store.view

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelnorio.store.R

class LoadingDialogFragment : DialogFragment() {

    private var mMessageText: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_login_progress, null, false)
        val progressMessageText = contentView.findViewById<TextView>(R.id.progress_message)
        progressMessageText.text = mMessageText

        val progressDialog = AlertDialog.Builder(context!!, R.style.AppTheme_NoActionBar_TransparentDialog)
                .setView(contentView)
                .setCancelable(false)
                .create()
        return progressDialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the fragment was built without arguments, so instances need to come from
        // newInstance.
        val args = arguments!!
        mMessageText = args.getString(PARAM_MESSAGE_TEXT)
    } //end onCreate

    companion object {

        private val PARAM_MESSAGE_TEXT = "message_text"

        val TAG = "dialog_loading"

        fun newInstance(messageText: String): LoadingDialogFragment {
            val fragment = LoadingDialogFragment()
            val args = Bundle()
            args.putString(PARAM_MESSAGE_TEXT, messageText)
            fragment.arguments = args
            // Blocks closing by back press or outside tap; onCreateDialog also marks the dialog
            // itself non-cancelable.
            fragment.isCancelable = false
            return fragment
        }
    }

}
