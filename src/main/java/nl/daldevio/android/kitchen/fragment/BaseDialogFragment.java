/*
 * Base dialog that uses a frameless theme and dims and blackens the window behind it. It dismisses
 * itself on a tap on its view or on a close broadcast. The close receiver is registered only
 * between onResume and onPause, and onResume first calls the updateView hook that subclasses
 * override. A dialog restored from saved state is dismissed at once rather than shown again.
 */
package nl.daldevio.android.kitchen.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import nl.daldevio.android.kitchen.R;

public class BaseDialogFragment extends DialogFragment {

    protected static final String TAG = "BaseDialogFragment";

    public static final String DIALOG_CLOSE_TAG = "closeDialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before onCreateDialog builds the dialog, or the theme is not applied.
        setStyle(STYLE_NO_FRAME, R.style.AppThemeDialog);
        // A non-null bundle means the fragment was recreated, for example after rotation, so it
        // closes instead of coming back.
        if (savedInstanceState != null) {
            this.dismiss();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);

        // Any BaseDialogFragment that the manager finds under the same tag is dismissed.
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev != null && prev instanceof  BaseDialogFragment) {
            ((BaseDialogFragment) prev).dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the dialog
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null && dialog.getWindow() != null) {

            Window window = dialog.getWindow();

            // Set the dialog animations
            dialog.getWindow().getAttributes().windowAnimations = R.style.AppTheme_DialogAnimation;
            // Darkens the activity content behind the dialog window.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // Black window background behind the dialog
            window.setBackgroundDrawableResource(android.R.color.black);

        }
        return dialog;
    }

    public static BaseDialogFragment newInstance() {
        BaseDialogFragment fragment = new BaseDialogFragment();
        return fragment;
    }

    public BaseDialogFragment() {
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the decor view transparent so that only the inflated layout draws. This needs
        // getDialog to return non-null, as it does when the fragment is shown as a dialog.
        getDialog().getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        return inflater.inflate(R.layout.fragment_empty_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A tap on the root view that no child consumes closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    protected void updateView(boolean delay) {
        updateView(delay, 0);
    }

    /**
     * Empty hook: onResume calls it with delay false and length 200, and subclasses override it to
     * refresh their content.
     */
    protected void updateView(boolean delay, int length) {

    }

    /**
     * Dismisses the dialog when a broadcast with the DIALOG_CLOSE_TAG action arrives.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        updateView(false, 200);

        if (getActivity() != null) {
            // Must stay paired with the unregister call in onPause, because Android throws
            // IllegalArgumentException when it unregisters a receiver that is not registered.
            getActivity().registerReceiver(closeReceiver, new IntentFilter(DIALOG_CLOSE_TAG));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            getActivity().unregisterReceiver(closeReceiver);
        }
    }

}
