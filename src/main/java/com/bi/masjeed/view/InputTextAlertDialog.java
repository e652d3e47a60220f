/*
 * Shows a cancelable alert dialog with a message, a text field and OK and Cancel buttons, and
 * hands the typed text back through a callback. The single static method inflates the layout and
 * creates the dialog. It then wires each button to dismiss the dialog and call the matching
 * listener, so no state outlives the call.
 */
package com.bi.masjeed.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bi.masjeed.R;

public class InputTextAlertDialog {

    public interface OnOK {
        /**
         * Receives the field's contents as read at the moment OK is clicked.
         */
        void onOK(String text);
    }

    public interface OnCancel {
        void onCancel();
    }

    /**
     * Both callbacks must be non-null, since each click invokes one without checking; closing by
     * back press or an outside touch calls neither.
     */
    public static void showInputDialogWithMessage(String message, String cancelButtonTitle, String okButtonTitle, final OnCancel onCancel, final OnOK onOK, final Context context) {
        // Inflate the view
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.view_input_text_dialog, null);
        // Alert dialog builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setView(inflatedView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Configure alert dialog
        TextView contentTextView = (TextView) inflatedView.findViewById(R.id.contentTextView);
        contentTextView.setText(message);
        Button okButton = (Button) inflatedView.findViewById(R.id.okButton);
        // Kept final so the OK listener reads the field's current text at click time rather than
        // at build time.
        final EditText textInput = (EditText) inflatedView.findViewById(R.id.inputEditText);
        okButton.setText(okButtonTitle);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                onOK.onOK(textInput.getText().toString());
            }
        });
        Button cancelButton = (Button) inflatedView.findViewById(R.id.cancelButton);
        cancelButton.setText(cancelButtonTitle);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                onCancel.onCancel();
            }
        });
        alertDialog.show();
    }

}
