/*
 * Shows the imprint screen. It builds the text from an HTML string resource and turns the contact
 * address in it into a mailto link, with newlines turned into breaks and links to the terms of
 * service and the privacy policy added at the end. The mail subject identifies the app version,
 * device, Android release, current level and current puzzle, so each message carries that context.
 * A tap on the action bar's home item goes back, and each resume logs a screen view.
 */
package de.raltatia.whatsinthefoto.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import de.raltatia.whatsinthefoto.R;
import de.raltatia.whatsinthefoto.activity.core.WhatsInTheFotoActivity;
import de.raltatia.whatsinthefoto.adapter.FlurryAdapter;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.entity.Puzzle;
import de.raltatia.whatsinthefoto.widget.ActionBar;

public class Imprint extends WhatsInTheFotoActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imprint);

		final ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle(getTitle().toString());
		actionBar.setOnClickListener(this);
		
		final Puzzle puzzle = GameStateAdapter.getInstance(this).getPhoto();
		// Builds "<appName> <version> <model> Android-<release> L<level>_<puzzleId>"; when no
		// current puzzle exists the id part is written as 0.
		final String subject = new StringBuilder()
			.append(getString(R.string.appName)).append(" ").append(getApplicationContext().getVersionName()).append(" ")
			.append(Build.MODEL).append(" ").append("Android-").append(Build.VERSION.RELEASE).append(" ")
			.append("L").append(GameStateAdapter.getInstance(this).getLevel())
			.append("_").append(puzzle != null ? puzzle.getId() : 0)
			.toString();
		
		TextView tvImprint = (TextView) findViewById(R.id.tvImprint);
		// Plain newlines in the resource would collapse in Html.fromHtml, so they become <br />;
		// the subject is placed into the href exactly as built, spaces included.
		tvImprint.setText(Html.fromHtml(
				getString(R.string.imprintHTML).replace("contact@quizapp.example", "<font color=\"#616a73\"><b><a href=\"mailto:contact@quizapp.example?subject=" + subject + "\">contact@quizapp.example</a></b></font>").replace("\n", "<br />")
				+ "<br /><br /><font color=\"#616a73\"><b><a href=\"" + getString(R.string.termsOfServiceUrl) + "\">" + getString(R.string.termsOfServiceTitle) + "</a></b></font> | "
				+ "<font color=\"#616a73\"><b><a href=\"" + getString(R.string.privacyPolicyUrl) + "\">" + getString(R.string.privacyPolicyTitle) + "</a></b></font>"));
		// Without LinkMovementMethod the anchors would render but taps would not open them.
		tvImprint.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onResume() {
		super.onResume();
		FlurryAdapter.logScreenImprint();
	}

	@Override
	public void onClick(final View v) {
		super.onClick(v);
		// Only the home item is handled here; every click still goes to super first.
		if (v.getId() == R.id.abHome) {
			onBackPressed();
		}
	}

}
