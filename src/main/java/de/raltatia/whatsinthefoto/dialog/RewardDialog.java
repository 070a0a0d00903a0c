package de.raltatia.whatsinthefoto.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.raltatia.whatsinthefoto.R;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;

/**
 * Shown after a solved puzzle: the word and a button to the next puzzle.
 */
public class RewardDialog extends DialogFragment {

	public interface RewardDialogListener {
		void onRewardNextClicked();
	}

	private static final String ARG_SOLUTION = "solution";

	public static RewardDialog newInstance(String solution) {
		RewardDialog dialog = new RewardDialog();
		Bundle args = new Bundle();
		args.putString(ARG_SOLUTION, solution);
		dialog.setArguments(args);
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		boolean bonus = GameStateAdapter.getInstance(getActivity()).isBonusPuzzle();
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(ARG_SOLUTION))
				.setMessage(getString(R.string.dialogRewardText, bonus ? GameStateAdapter.BONUS_REWARD_COINS : GameStateAdapter.REWARD_COINS))
				.setPositiveButton(R.string.dialogRewardNext, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((RewardDialogListener) getActivity()).onRewardNextClicked();
					}
				})
				.create();
	}
}
