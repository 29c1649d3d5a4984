/*
 * Builds in-app message dialogs from the shared generic_dialog layout and keeps the most recently
 * built one in a static field. Every builder first calls dismiss(), so only the newest dialog is
 * tracked. Each builder returns the dialog without showing it, so the caller must call show(). The
 * convenience overloads turn string resources into text and pass it to the three-argument
 * createGenericDialog, using dialog_error_title as the title when none is given.
 */
package com.drameto.embermeter.installer.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.drameto.embermeter.installer.R;

public class IDialogFactory {
    /**
     * The last dialog built here; every builder replaces it, and dismiss() closes it and sets it
     * back to null.
     */
    static Dialog dialog;

    public static Dialog createGenericDialog(Context context, String titleMsg, String bodyMsg) {
        // Closes and forgets any earlier dialog before the new one is stored in the shared field.
        dismiss();
        dialog = new Dialog(context);
        // The platform title bar is removed because the layout shows the title in its own message
        // view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.generic_dialog);
        ((TextView) dialog.findViewById(R.id.message)).setText(titleMsg);
        ((TextView) dialog.findViewById(R.id.errorMessage)).setText(bodyMsg);
        ((Button) dialog.findViewById(R.id.okBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The back key cannot cancel it, so the OK button is the way to close it.
        dialog.setCancelable(false);
        return dialog;
    }


    public static Dialog createUserActionDialog(Context context, String titleMsg, String bodyMsg, String okMsg, String action, String cancelMsg, String cancelAction) {
        dismiss();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.generic_dialog);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setText(titleMsg);
        // An empty title hides the title view entirely; a null title would throw
        // NullPointerException at isEmpty().
        message.setVisibility(titleMsg.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.errorMessage)).setText(bodyMsg);
        Button okButton = (Button) dialog.findViewById(R.id.okBtn);
        okButton.setText(okMsg);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelBtn);
        // The cancel button is made visible only here; createGenericDialog leaves it as the layout
        // defines it.
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(cancelMsg);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Unlike the generic dialog, this one can also be closed with the back key.
        dialog.setCancelable(true);
        return dialog;
    }

    public static Dialog createGenericDialog(Context context, String bodyMsg) {
        // For example, createGenericDialog(ctx, msg) becomes createGenericDialog(ctx,
        // ctx.getString(R.string.dialog_error_title), msg).
        return createGenericDialog(context, context.getString(R.string.dialog_error_title), bodyMsg);
    }

    public static Dialog createSimpleOkDialog(Context context, @StringRes int bodyID) {
        return createGenericDialog(context, context.getString(R.string.dialog_error_title), context.getString(bodyID));
    }

    public static Dialog createSimpleOkDialog(Context context, @StringRes int titleID, @StringRes int bodyID) {
        return createGenericDialog(context, context.getString(titleID), context.getString(bodyID));
    }


    /**
     * Any exception thrown while closing is printed rather than rethrown, so callers can run this
     * even when nothing is showing.
     */
    public static void dismiss() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing the field in finally drops the reference even when dismiss() threw.
            dialog = null;
        }
    }

    private void doAlertDialog(Context context, int titleID, int msgID, int iconID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleID);
        builder.setMessage(msgID);
        builder.setIcon(iconID);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
