/*
 * Static helpers that build and show alert dialogs with a custom layout, one with OK and Cancel
 * buttons and one with only OK. Each call inflates its layout and wraps it in a cancelable
 * AlertDialog. It fills in the message and button titles from its arguments and wires each button
 * to dismiss the dialog before invoking the caller's callback. Nothing is kept between calls, so
 * every call builds a new dialog.
 */
package com.bi.masjeed.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bi.masjeed.R;

public class ConfirmationAlertDialog {

    /**
     * Invoked from the OK button's click, after the dialog has been dismissed.
     */
    public interface OnOK {
        void onOK();
    }

    /**
     * Invoked only from the Cancel button; closing the dialog by back press or an outside touch,
     * which setCancelable(true) allows, never reaches it.
     */
    public interface OnCancel {
        void onCancel();
    }

    /**
     * Shows a two-button confirmation. Both callbacks must be non-null,
     * because each click calls one without checking.
     */
    public static void showConfirmationDialogWithMessage(String message, String cancelButtonTitle, String okButtonTitle, final OnCancel onCancel, final OnOK onOK, final Context context) {
        // Inflate the view
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the dialog, not a view group, becomes its container
        // through setView below.
        View inflatedView = layoutInflater.inflate(R.layout.view_confirmation_dialog, null);
        // Alert dialog builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setView(inflatedView);
        // The dialog is created before the buttons are wired so the click listeners can capture it
        // as a final local and dismiss it themselves.
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Configure alert dialog
        TextView contentTextView = (TextView)inflatedView.findViewById(R.id.contentTextView);
        contentTextView.setText(message);
        Button okButton = (Button)inflatedView.findViewById(R.id.okButton);
        okButton.setText(okButtonTitle);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the dialog is already closing when caller
                // code runs, for example if that code shows another dialog.
                alertDialog.dismiss();
                onOK.onOK();
            }
        });
        Button cancelButton = (Button)inflatedView.findViewById(R.id.cancelButton);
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

    /**
     * Single-button variant: onOK must be non-null because the click calls it without checking,
     * and a back press or outside touch closes the dialog without calling anything.
     */
    public static void showInfoDialogWithMessage(String message, String okButtonTitle, final OnOK onOK, final Context context) {
        // Inflate the view
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.view_info_dialog, null);
        // Alert dialog builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setView(inflatedView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Configure alert dialog
        TextView contentTextView = (TextView)inflatedView.findViewById(R.id.contentTextView);
        contentTextView.setText(message);
        Button okButton = (Button)inflatedView.findViewById(R.id.okButton);
        okButton.setText(okButtonTitle);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                onOK.onOK();
            }
        });
        alertDialog.show();
    }

}
