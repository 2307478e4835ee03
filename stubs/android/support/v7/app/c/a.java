/*
 * Stand-in for the support library's dialog builder under its obfuscated name
 * android.support.v7.app.c.a, which no served library holds. It hands every call on to the
 * framework's android.app.AlertDialog.Builder; the members are the ones the screens call.
 */
package android.support.v7.app.c;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class a {
    private final AlertDialog.Builder builder;

    public a(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** Changes nothing: the callers show no meaning for it. */
    public a a() {
        return this;
    }

    /** Title. */
    public a a(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    /** Message. */
    public a b(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    /** Cancelable. */
    public a a(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    /** Positive button with the given label. */
    public a a(int textId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textId, listener);
        return this;
    }

    /** Positive button, labelled OK. */
    public a a(DialogInterface.OnClickListener listener) {
        return a(android.R.string.ok, listener);
    }

    /** Negative button, labelled Cancel. */
    public a b(DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(android.R.string.cancel, listener);
        return this;
    }

    /** Custom content view. */
    public a a(View view) {
        builder.setView(view);
        return this;
    }

    public a a(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
        return this;
    }

    /** Creates the dialog. */
    public AlertDialog b() {
        return builder.create();
    }
}
