package nl.daldevio.android.kitchen.util

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView

/**
 * Builds the app's dialogs. Every form returns the dialog without showing it; callers call show()
 * and dismiss() themselves.
 *
 * Texts given as a string resource id of 0, or as null, are left out, and so is a button without a
 * text. A button click runs its listener (with the button's view) and then dismisses the dialog; a
 * null listener only dismisses.
 */
object DialogUtil {

    /**
     * Loading dialog: a spinner with the content text beside it, under an optional title.
     */
    fun openDialog(context: Context, title: String?, content: String?, cancelable: Boolean): MaterialDialog {
        return loadingDialog(context, title, content, cancelable)
    }

    /**
     * Loading dialog with a title from a string resource and a spinner.
     */
    fun openDialog(context: Context, title: Int, cancelable: Boolean): MaterialDialog {
        return loadingDialog(context, text(context, title), null, cancelable)
    }

    /**
     * Message dialog with texts given as strings.
     */
    fun openDialog(
        context: Context,
        title: String?,
        content: String?,
        positiveText: String?,
        negativeText: String?,
        positiveListener: View.OnClickListener?,
        negativeListener: View.OnClickListener?,
        cancelable: Boolean
    ): MaterialDialog {
        return messageDialog(context, title, content, positiveText, negativeText, positiveListener, negativeListener, cancelable)
    }

    /**
     * Message dialog with texts from string resources; the negative button only dismisses.
     */
    fun openDialog(
        context: Context,
        title: Int,
        content: Int,
        positiveText: Int,
        negativeText: Int,
        positiveListener: View.OnClickListener?,
        cancelable: Boolean
    ): MaterialDialog {
        return messageDialog(
            context, text(context, title), text(context, content), text(context, positiveText),
            text(context, negativeText), positiveListener, null, cancelable
        )
    }

    /**
     * Message dialog with texts from string resources and a listener for each button.
     */
    fun openDialog(
        context: Context,
        title: Int,
        content: Int,
        positiveText: Int,
        negativeText: Int,
        positiveListener: View.OnClickListener?,
        negativeListener: View.OnClickListener?,
        cancelable: Boolean
    ): MaterialDialog {
        return messageDialog(
            context, text(context, title), text(context, content), text(context, positiveText),
            text(context, negativeText), positiveListener, negativeListener, cancelable
        )
    }

    /**
     * Cancelable message dialog with texts from string resources; the negative button only
     * dismisses.
     */
    fun openDialog(
        context: Context,
        title: Int,
        content: Int,
        positiveText: Int,
        positiveListener: View.OnClickListener?,
        negativeText: Int
    ): MaterialDialog {
        return messageDialog(
            context, text(context, title), text(context, content), text(context, positiveText),
            text(context, negativeText), positiveListener, null, true
        )
    }

    private fun text(context: Context, res: Int): String? = if (res == 0) null else context.getString(res)

    private fun newDialog(context: Context, title: String?, cancelable: Boolean): MaterialDialog {
        val dialog = MaterialDialog(context, MaterialDialog.DEFAULT_BEHAVIOR)
        if (!title.isNullOrEmpty()) {
            dialog.title(null, title)
        }
        dialog.cancelable(cancelable)
        dialog.cancelOnTouchOutside(cancelable)
        return dialog
    }

    private fun messageDialog(
        context: Context,
        title: String?,
        content: String?,
        positiveText: String?,
        negativeText: String?,
        positiveListener: View.OnClickListener?,
        negativeListener: View.OnClickListener?,
        cancelable: Boolean
    ): MaterialDialog {
        val dialog = newDialog(context, title, cancelable)
        if (!content.isNullOrEmpty()) {
            dialog.message(null, content, null)
        }
        if (!positiveText.isNullOrEmpty()) {
            // The dialog dismisses itself after the click callbacks have run.
            dialog.positiveButton(null, positiveText) { d ->
                positiveListener?.onClick(d.getActionButton(WhichButton.POSITIVE))
            }
        }
        if (!negativeText.isNullOrEmpty()) {
            dialog.negativeButton(null, negativeText) { d ->
                negativeListener?.onClick(d.getActionButton(WhichButton.NEGATIVE))
            }
        }
        return dialog
    }

    private fun loadingDialog(context: Context, title: String?, content: String?, cancelable: Boolean): MaterialDialog {
        val dialog = newDialog(context, title, cancelable)

        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setPadding(0, padding, 0, padding)

        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true
        layout.addView(progressBar, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        if (!content.isNullOrEmpty()) {
            val message = TextView(context)
            message.text = content
            val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            params.marginStart = padding
            layout.addView(message, params)
        }

        dialog.customView(view = layout, horizontalPadding = true)
        return dialog
    }
}
