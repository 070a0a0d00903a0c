/*
 * Shows three checkboxes seeded from the current sound flag and the app's two notification
 * settings. A click writes a box's new state back to the app. The activity listens to the boxes
 * and the action bar. onClick matches the clicked view against the stored boxes by identity, plays
 * the click sound through the base class, then leaves the screen if the view's id is the home
 * button's.
 */
package de.raltatia.whatsinthefoto.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import de.raltatia.whatsinthefoto.R;
import de.raltatia.whatsinthefoto.WhatsInTheFoto;
import de.raltatia.whatsinthefoto.activity.core.WhatsInTheFotoActivity;
import de.raltatia.whatsinthefoto.widget.ActionBar;

/**
 * Switches for sound, hint notifications and daily challenge notifications.
 */
public class Settings extends WhatsInTheFotoActivity {

	private CheckBox cbSound;
	private CheckBox cbHintNotification;
	private CheckBox cbBonusNotification;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		final ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle(getString(R.string.settingsTitle));
		actionBar.setOnClickListener(this);

		final WhatsInTheFoto app = getApplicationContext();
		// The sound box is seeded from the static WhatsInTheFoto.SOUND_ENABLED field, while the
		// two notification boxes ask the app instance.
		cbSound = initCheckBox(R.id.cbSound, WhatsInTheFoto.SOUND_ENABLED);
		cbHintNotification = initCheckBox(R.id.cbHintNotification, app.isHintNotificationEnabled());
		cbBonusNotification = initCheckBox(R.id.cbBonusNotification, app.isBonusNotificationEnabled());
	}

	private CheckBox initCheckBox(final int id, final boolean checked) {
		final CheckBox cb = (CheckBox) findViewById(id);
		// setChecked does not fire the click listener, so seeding the box writes nothing back.
		cb.setChecked(checked);
		cb.setOnClickListener(this);
		return cb;
	}

	@Override
	public void onClick(final View v) {
		final WhatsInTheFoto app = getApplicationContext();
		// isChecked already gives the new state, because a CheckBox toggles itself before its
		// click listener runs.
		if (v == cbSound) {
			app.setSoundEnabled(cbSound.isChecked());
		} else if (v == cbHintNotification) {
			app.setHintNotificationEnabled(cbHintNotification.isChecked());
		} else if (v == cbBonusNotification) {
			app.setBonusNotificationEnabled(cbBonusNotification.isChecked());
		}
		super.onClick(v);
		if (v.getId() == R.id.abHome) {
			onBackPressed();
		}
	}
}
