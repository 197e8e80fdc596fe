/*
 * Shows a warning dialog whose message and optional checkbox come from the fragment arguments. Its
 * OK and cancel buttons both go to one click listener supplied by the caller. That listener must
 * be set before the view is created, because onCreateView attaches it only if it is already
 * present. Afterwards the caller reads isChecked to learn whether the checkbox was ticked.
 */
package br.org.mivofen.smartcleanup.view.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.utils.DisplayUtil;

public class WarningDialog extends DialogFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Argument key holding the string resource id that is shown as the dialog message.
     */
    public static final String MESSAGE = "MESSAGE";
    /**
     * Argument key that decides whether the checkbox row is shown at all. It does not carry the
     * checkbox's initial state.
     */
    public static final String IS_CHECKED = "IS_CHECKED";
    private View.OnClickListener listener;
    private int message;
    /**
     * Updated only through onCheckedChanged, so it stays false when the checkbox is hidden or
     * never touched.
     */
    private boolean isChecked = false;
    private boolean showCheckBox;


    /**
     * Returns a dialog without arguments. Callers set MESSAGE and IS_CHECKED with setArguments
     * before it is shown.
     */
    public static WarningDialog newInstance() {
        return new WarningDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets get the Holo dialog theme and other devices get the transparent style. Both are
        // applied without a frame.
        int style = SmartCleanUpBO.getInstance().isTablet() ? android.R.style.Theme_Holo_Dialog : R.style.TrasparentDialog;
        setStyle(DialogFragment.STYLE_NO_FRAME, style);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (getArguments() != null) {
            message = getArguments().getInt(MESSAGE);
            showCheckBox = getArguments().getBoolean(IS_CHECKED);
        }
        final ViewGroup resolutionDialogView = (ViewGroup) inflater.inflate(R.layout.warning_remove_permanently_dialog, null);

        DisplayUtil.setLayoutParams(resolutionDialogView);

        final Button okButton = (Button) resolutionDialogView.findViewById(R.id.button_ok);
        final Button cancelButton = (Button) resolutionDialogView.findViewById(R.id.button_cancel);
        final RelativeLayout checkboxView = (RelativeLayout) resolutionDialogView.findViewById(R.id.checkbox_view);

        final TextView textView = (TextView) resolutionDialogView.findViewById(R.id.tv_dialog_title);
        textView.setTypeface(Utils.getRobotoBold(), Typeface.BOLD);
        final TextView textMessage = (TextView) resolutionDialogView.findViewById(R.id.tv_dialog_message);
        textMessage.setText(message);

        if(showCheckBox) {
            CheckBox checkBox = (CheckBox) resolutionDialogView.findViewById(R.id.show_warning);
            checkBox.setOnCheckedChangeListener(this);
            checkboxView.setVisibility(View.VISIBLE);
        } else {
            checkboxView.setVisibility(View.GONE);

        }
        // Both buttons share one listener, which tells OK from cancel by the view it receives.
        if (listener != null) {
            okButton.setOnClickListener(listener);
            cancelButton.setOnClickListener(listener);
        }

        // Retaining the instance keeps the listener and checkbox state across configuration
        // changes, since neither is stored in the arguments.
        setRetainInstance(true);

        return resolutionDialogView;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        this.isChecked = isChecked;
    }
}
