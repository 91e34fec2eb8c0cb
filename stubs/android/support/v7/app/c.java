/*
 * Stand-in for the Android support library's (obfuscated) AlertDialog c and its builder c.a,
 * handed on to the framework's android.app.AlertDialog. Buttons get the android.R.string.ok
 * (positive) and cancel (negative) labels; a button appears only when it has a listener, and
 * its listener receives DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE as which.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** What the builder collects: a is the builder's context, f the title. */
    public static class Params {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive;
        DialogInterface.OnClickListener negative;
        DialogInterface.OnCancelListener cancel;

        Params(Context context) {
            a = context;
        }
    }

    /** The builder. */
    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the positive (OK) button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positive = listener;
            return this;
        }

        /** Sets the negative (Cancel) button's listener. */
        public a b(DialogInterface.OnClickListener listener) {
            a.negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Builds the dialog (not shown yet). */
        public c a() {
            c d = new c(a.a);
            if (a.f != null) {
                d.setTitle(a.f);
            }
            if (a.message != null) {
                d.setMessage(a.message);
            }
            if (a.view != null) {
                d.setView(a.view);
            }
            if (a.positive != null) {
                d.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positive);
            }
            if (a.negative != null) {
                d.setButton(BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negative);
            }
            d.setOnCancelListener(a.cancel);
            return d;
        }
    }
}
