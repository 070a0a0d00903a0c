package de.raltatia.whatsinthefoto.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.raltatia.whatsinthefoto.R;

/**
 * Shown when every puzzle is solved.
 */
public class FinalSuccessDialog extends DialogFragment {

	public static FinalSuccessDialog newInstance() {
		return new FinalSuccessDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialogFinalSuccessTitle)
				.setMessage(R.string.dialogFinalSuccessText)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
