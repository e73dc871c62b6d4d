/*
 * Base fragment with shared helpers for its subclasses: loading, message and error dialogs built
 * through DialogUtil, navigation into fragment_container, a touch blocker, a network reachability
 * probe and a reflective check for all-null fields. It keeps the last loading and message dialogs
 * it opened and dismisses them in onPause. Most helpers do nothing while no activity is attached.
 */
package nl.daldevio.android.kitchen.fragment;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.util.DialogUtil;

public class OverlayFragment extends Fragment {

    private static final String TAG = "OverlayFragment";

    /**
     * Each field holds only the latest dialog of its kind, so opening another replaces the
     * reference and dismissAllDialog no longer reaches the earlier one.
     */
    protected MaterialDialog messageDialog;
    protected MaterialDialog loadingDialog;

    private Context mContext;

    // Listeners
    protected View.OnClickListener onBackClickedDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissAllDialog();
    }

    public void disableTouchEvents(View view) {
        // Returning true consumes each touch that reaches this view, so the touch doesn't fall
        // through to views behind it and the view's own click handling doesn't run.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    protected void showLoadingProgress(String title, String content) {
        if (getActivity() != null) {
            loadingDialog = DialogUtil.INSTANCE.openDialog(getActivity(), title, content, false);
            loadingDialog.show();
        }
    }

    protected void showMessageDialog(String title, String content, String positiveText, String negativeText, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        if (getActivity() != null) {
            messageDialog = DialogUtil.INSTANCE.openDialog(getActivity(), title, content, positiveText, negativeText, positiveListener, negativeListener, false);
            messageDialog.show();
        }
    }

    protected void showErrorDialog(View.OnClickListener onPositiveClicked) {
        if (getActivity() != null) {
            // Retry runs the given listener; cancel gets a null listener.
            showMessageDialog(
                    getActivity().getString(R.string.dialog_title_server_error),
                    getActivity().getString(R.string.dialog_message_setup_generic_request_error),
                    getActivity().getString(R.string.dialog_retry),
                    getActivity().getString(R.string.dialog_cancel),
                    onPositiveClicked,
                    null
                    );
        }
    }

    protected void dismissAllDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
    }

    protected void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    protected void loadFragment(Fragment frag) {
        if (this.getActivity() != null) {
            FragmentTransaction ft = this.getActivity().getSupportFragmentManager().beginTransaction();
            ft.addToBackStack(frag.getClass().getName());
            // Animations must be set before replace because they apply only to operations added
            // after them. The last pair plays when back pops this entry.
            ft.setCustomAnimations(
                    R.anim.dec_slide_in_from_right,  R.anim.dec_slide_out_to_left,
                    R.anim.dec_slide_in_from_left,  R.anim.dec_slide_out_to_right
            );
            ft.replace(R.id.fragment_container, frag);
            ft.commit();
        }
    }

    /**
     * Blocking TCP probe: it returns true only if a socket connects within 1500 ms, and any
     * IOException, including a timeout, gives false.
     */
    protected static boolean hasInternetAccess() {
        try {
            Socket socket = new Socket();
            // When the property is set it must have the form host:port; the part before the first
            // colon is the host and the next part is parsed as the port.
            String[] internetHost = System.getProperty("kitchen.internet.host", "8.8.8.8:53").split(":");
            socket.connect(new InetSocketAddress(internetHost[0], Integer.parseInt(internetHost[1])), 1500);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true only when every field declared by the object's own class, static ones included
     * and inherited ones excluded, is null. A class with no declared fields gives true. A
     * primitive field is boxed and never null, so it forces false; fields String a = null and int
     * b = 0 give false.
     */
    protected boolean isVariablesNull(Object object) throws IllegalAccessException {
        boolean isNull = true;
        for (Field field : object.getClass().getDeclaredFields()) {
            // Allows private fields to be read; otherwise field.get throws the declared
            // IllegalAccessException.
            field.setAccessible(true);
            if (field.get(object) != null) {
                isNull = false;
                break;
            }
        }
        return isNull;
    }

}
