package de.raltatia.whatsinthefoto.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.seltarex.logging.GLog;

import de.raltatia.whatsinthefoto.R;
import de.raltatia.whatsinthefoto.activity.Main;
import de.raltatia.whatsinthefoto.activity.Quiz;
import de.raltatia.whatsinthefoto.adapter.BonusPuzzleCountdown;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the missing photo packages level&lt;poolId&gt;.zip, from the current pool on, into the
 * files folder, then opens the quiz again so it loads the photos. On failure it tells so and opens
 * Main.
 */
public class DownloadProgressDialog extends DialogFragment {

	private int approximatingSize;
	private int additionalImages;
	private int currentPoolId;
	private ProgressDialog progressDialog;

	public DownloadProgressDialog() {
	}

	public void setApproximatingSize(final int approximatingSize) {
		this.approximatingSize = approximatingSize;
	}

	public void setAdditionalImages(final int additionalImages) {
		this.additionalImages = additionalImages;
	}

	public void setCurrentPoolId(final int currentPoolId) {
		this.currentPoolId = currentPoolId;
	}

	private int getPackageCount() {
		return Math.max(approximatingSize, 1);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(R.string.downloadTitle);
		progressDialog.setMessage(getString(R.string.downloadMessage, additionalImages));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(getPackageCount() * 100);
		return progressDialog;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Activity activity = getActivity();
		final String filesDir = activity.getFilesDir().getAbsolutePath();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = true;
				try {
					for (int i = 0; i < getPackageCount(); i++) {
						download(currentPoolId + i, filesDir, i, handler);
					}
				} catch (final Exception e) {
					GLog.e("DownloadProgressDialog", "", e);
					success = false;
				}
				final boolean done = success;
				handler.post(new Runnable() {
					@Override
					public void run() {
						dismissAllowingStateLoss();
						if (!done) {
							Toast.makeText(activity, R.string.downloadFailed, Toast.LENGTH_LONG).show();
						}
						activity.startActivity(new Intent(activity, done ? Quiz.class : Main.class));
						activity.finish();
					}
				});
			}
		}).start();
	}

	/**
	 * Loads one package unless it is there already; written to a temporary file first so a broken
	 * download leaves no package behind.
	 */
	private void download(final int poolId, final String filesDir, final int index, final Handler handler) throws Exception {
		final File target = new File(filesDir + "/level" + poolId + ".zip");
		if (target.exists()) {
			return;
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL(BonusPuzzleCountdown.getServerUrl()
				+ "/level" + poolId + ".zip").openConnection();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception("HTTP " + connection.getResponseCode() + " for pool " + poolId);
		}
		final int length = connection.getContentLength();
		final File temp = new File(target.getPath() + ".part");
		final InputStream in = connection.getInputStream();
		final OutputStream out = new FileOutputStream(temp);
		final byte[] buffer = new byte[8192];
		int read;
		int total = 0;
		while ((read = in.read(buffer)) >= 0) {
			out.write(buffer, 0, read);
			total += read;
			final int progress = index * 100 + (length > 0 ? (int) (total * 100L / length) : 0);
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.setProgress(progress);
				}
			});
		}
		out.close();
		in.close();
		if (!temp.renameTo(target)) {
			throw new Exception("rename failed for pool " + poolId);
		}
	}
}
