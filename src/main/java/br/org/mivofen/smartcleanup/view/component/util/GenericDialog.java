/*
 * Builds and shows AlertDialogs from a single layout that has a title view and a description view.
 * Each public method inflates that layout, fills both texts, and hands the view to buildDialog for
 * the positive button. The two showGenericDialog variants then add a negative button before
 * showing. Every dialog is non-cancelable and gets the app dialog theme and button color.
 */
package br.org.mivofen.smartcleanup.view.component.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;

public class GenericDialog {

    /**
     * Supplied by the caller; every dialog view is inflated through it.
     */
    private transient LayoutInflater inflater;

    public GenericDialog(final LayoutInflater inflater) {
        this.inflater = inflater;
    }

	/**
	 * Prefers the text set through StepByStepEnum.setDescription and falls back to the constant's
	 * description resource. The text is stored on the enum constant itself, so it stays in effect
	 * for later dialogs until it is set again.
	 */
	public void showStepByStepDialog(Context context, StepByStepEnum info) {
		// Inflated with no parent, because the AlertDialog is the one that attaches the view.
		final View dialogView = inflater.inflate(R.layout.stepbystep_dialog_layout, null);
		TextView titleText = (TextView) dialogView.findViewById(R.id.stepbystep_title);
		titleText.setText(info.getTitle());
		String description = "";
		if (info.getStringDescription() != null) {
			description = info.getStringDescription();
		} else {
			description = context.getString(info.getDescription());
		}

		TextView descriptionText = (TextView) dialogView.findViewById(R.id.stepbystep_description);
		descriptionText.setText(description);

		AlertDialog dialog = buildDialog(dialogView, R.string.text_close_button_upper,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Same dialog as the enum variant, but the caller gives the title and description resource ids
	 * directly.
	 */
	public void showStepByStepDialog(Context context, int title, int description) {
		final View dialogView = inflater.inflate(R.layout.stepbystep_dialog_layout, null);
		TextView titleText = (TextView) dialogView.findViewById(R.id.stepbystep_title);
		titleText.setText(context.getText(title));
		TextView descriptionText = (TextView) dialogView.findViewById(R.id.stepbystep_description);
		descriptionText.setText(context.getText(description));

		AlertDialog dialog = buildDialog(dialogView, R.string.text_close_button_upper,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Two-button dialog. Each listener runs when its button is clicked; a null listener only
	 * closes the dialog.
	 */
	public void showGenericDialog(Context context, int title, int description, int buttonPositive,
			DialogInterface.OnClickListener positiveButtonAction, int buttonNegative,
			DialogInterface.OnClickListener negativeButtonAction) {
		final View dialogView = inflater.inflate(R.layout.stepbystep_dialog_layout, null);
		TextView titleText = (TextView) dialogView.findViewById(R.id.stepbystep_title);
		titleText.setText(context.getText(title));
		TextView descriptionText = (TextView) dialogView.findViewById(R.id.stepbystep_description);
		descriptionText.setText(context.getText(description));

		AlertDialog dialog = buildDialog(dialogView, buttonPositive, positiveButtonAction);
		// The negative button is added to the dialog that buildDialog already created, so it must
		// be set before show().
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(buttonNegative), negativeButtonAction);
		dialog.show();
	}

	/**
	 * Same as the variant above, except that the description is literal text instead of a resource
	 * id.
	 */
	public void showGenericDialog(Context context, int title, String description, int buttonPositive,
			DialogInterface.OnClickListener positiveButtonAction, int buttonNegative,
			DialogInterface.OnClickListener negativeButtonAction) {
		final View dialogView = inflater.inflate(R.layout.stepbystep_dialog_layout, null);
		TextView titleText = (TextView) dialogView.findViewById(R.id.stepbystep_title);
		titleText.setText(context.getText(title));
		TextView descriptionText = (TextView) dialogView.findViewById(R.id.stepbystep_description);
		descriptionText.setText(description);

		AlertDialog dialog = buildDialog(dialogView, buttonPositive, positiveButtonAction);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(buttonNegative), negativeButtonAction);
		dialog.show();
	}

	/**
	 * The builder uses a theme wrapper around the view's context, so it takes the view's context
	 * rather than the caller's. setCancelable(false) means back presses and outside touches do not
	 * close the dialog; only a button does.
	 */
	private AlertDialog buildDialog(View dialogView, int buttonTitle,
			DialogInterface.OnClickListener positiveButtonAction) {
		AlertDialog.Builder alerDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(dialogView.getContext(),
				R.style.AppDialogTheme));
		alerDialogBuilder.setView(dialogView);
		final AlertDialog dialog =
				alerDialogBuilder.setPositiveButton(buttonTitle, positiveButtonAction).setCancelable(false).create();

		// The color is applied in onShow because the dialog's button views are only there once the
		// dialog has been shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
						ContextCompat.getColor(dialogView.getContext(), R.color.text_button_color));
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
						ContextCompat.getColor(dialogView.getContext(), R.color.text_button_color));
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(
						ContextCompat.getColor(dialogView.getContext(), R.color.text_button_color));
			}
		});
		return dialog;
	}
}
