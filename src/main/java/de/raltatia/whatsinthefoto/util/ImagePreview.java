package de.raltatia.whatsinthefoto.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.seltarex.logging.GLog;

import de.raltatia.whatsinthefoto.WhatsInTheFoto;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.entity.Puzzle;

import java.io.IOException;
import java.io.InputStream;

public class ImagePreview {

	private static final int SIZE = 200;

	/**
	 * The four photos of the current level's puzzle in a 2 x 2 grid; null when there is none.
	 */
	public static Bitmap createPreviewBitmap() {
		WhatsInTheFoto app = WhatsInTheFoto.getInstance();
		GameStateAdapter gameStateAdapter = GameStateAdapter.getInstance(app);
		Puzzle puzzle = gameStateAdapter.isBonusPuzzle() ? null : gameStateAdapter.getPhoto();
		if (puzzle == null) {
			return null;
		}
		Bitmap preview = Bitmap.createBitmap(SIZE * 2, SIZE * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(preview);
		try {
			for (int i = 0; i < 4; i++) {
				InputStream is = app.getAssets().open("_" + puzzle.getId() + "_" + (i + 1) + ".jpg");
				Bitmap photo = BitmapFactory.decodeStream(is);
				is.close();
				int left = i % 2 * SIZE;
				int top = i / 2 * SIZE;
				canvas.drawBitmap(photo, null, new Rect(left, top, left + SIZE, top + SIZE), null);
				photo.recycle();
			}
		} catch (IOException e) {
			GLog.e("ImagePreview", "", e);
			preview.recycle();
			return null;
		}
		return preview;
	}
}
