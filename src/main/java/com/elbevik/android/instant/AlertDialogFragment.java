/*
 * Builds and shows a support-library dialog fragment holding an alert with an optional title, an
 * optional message and up to three buttons. The static factory stores each non-null text under a
 * fixed key in the arguments bundle. onCreateDialog later reads back only the keys that are
 * present, so a null argument simply leaves that part out of the dialog. The show helpers call the
 * factory with some button labels set to null and add the fragment using the class name as its
 * tag. A single click listener serves every button and is kept in a field, not in the bundle.
 */
package com.elbevik.android.instant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class AlertDialogFragment extends DialogFragment implements TraceFieldInterface {

    /**
     * Kept only in this field, not in the arguments bundle, so an instance the framework rebuilds
     * from its arguments has it null. With a null listener the buttons just dismiss the alert.
     */
    private OnClickListener listener;

    /**
     * Title and message only: every button label is null, so no button key is stored and the
     * dialog has no buttons.
     */
    public static AlertDialogFragment newInstance(String title, String message) {
        return newInstanceWithButtons(title, message, null, null, null, null);
    }

    public static AlertDialogFragment newInstanceWithButtons(String title, String message,
        OnClickListener listener,
        String positiveButtonLabel,
        String neutralButtonLabel,
        String negativeButtonLabel) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        Bundle bundle = new Bundle();

        if (title != null) {
            bundle.putString("TITLE", title);
        }

        if (message != null) {
            bundle.putString("MESSAGE", message);
        }

        // A listener cannot go into the bundle, so it is assigned straight to the new instance.
        fragment.listener = listener;

        if (positiveButtonLabel != null) {
            bundle.putString("POSITIVE_BUTTON_LABEL", positiveButtonLabel);
        }

        if (neutralButtonLabel != null) {
            bundle.putString("NEUTRAL_BUTTON_LABEL", neutralButtonLabel);
        }

        if (negativeButtonLabel != null) {
            bundle.putString("NEGATIVE_BUTTON_LABEL", negativeButtonLabel);
        }

        // onCreateDialog tests these keys with containsKey, so the bundle must be attached before
        // the fragment is shown.
        fragment.setArguments(bundle);

        return fragment;
    }

    public static void show(FragmentManager manager,
        String title,
        String message,
        OnClickListener listener,
        String positiveButtonLabel) {
        // All three show helpers use this same class-name tag.
        String tag = AlertDialogFragment.class.getName();

        AlertDialogFragment fragment = AlertDialogFragment.newInstanceWithButtons(title,
                message, listener, positiveButtonLabel, null, null);

        fragment.show(manager, tag);
    }

    public static void showWithNegative(FragmentManager manager,
        String title,
        String message,
        OnClickListener listener,
        String positiveButtonLabel,
        String negativeButtonLabel) {
        String tag = AlertDialogFragment.class.getName();

        AlertDialogFragment fragment = AlertDialogFragment.newInstanceWithButtons(title,
                message, listener, positiveButtonLabel, null, negativeButtonLabel);

        fragment.show(manager, tag);
    }

    public static void showWithNeutralAndNegative(FragmentManager manager,
        String title,
        String message,
        OnClickListener listener,
        String positiveButtonLabel,
        String neutralButtonLabel,
        String negativeButtonLabel) {
        String tag = AlertDialogFragment.class.getName();

        AlertDialogFragment fragment = AlertDialogFragment.newInstanceWithButtons(title,
                message, listener, positiveButtonLabel, neutralButtonLabel, negativeButtonLabel);

        fragment.show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes the arguments were set by newInstanceWithButtons; a fragment created any other
        // way has no bundle here.
        Bundle arguments = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (arguments.containsKey("TITLE")) {
            builder.setTitle(arguments.getString("TITLE"));
        }

        if (arguments.containsKey("MESSAGE")) {
            builder.setMessage(arguments.getString("MESSAGE"));
        }

        if (arguments.containsKey("POSITIVE_BUTTON_LABEL")) {
            // Every button gets the same listener, so it must tell buttons apart by the which
            // value it receives, as DeleteConfirmListener does with BUTTON_POSITIVE.
            builder.setPositiveButton(arguments.getString("POSITIVE_BUTTON_LABEL"), listener);
        }

        if (arguments.containsKey("NEUTRAL_BUTTON_LABEL")) {
            builder.setNeutralButton(arguments.getString("NEUTRAL_BUTTON_LABEL"), listener);
        }

        if (arguments.containsKey("NEGATIVE_BUTTON_LABEL")) {
            builder.setNegativeButton(arguments.getString("NEGATIVE_BUTTON_LABEL"), listener);
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the fragment's start to the monitoring agent's application-state monitor; onStop
        // makes the matching stopped call.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

    // Trace hook of the New Relic agent; no trace state is kept here
    @Override
    public void _nr_setTrace(Trace trace) {
    }
}
