package com.talrolio.android.nil.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrolio.android.nil.tv.entrance.UserHelpActivity;
import com.talrolio.android.nil.tv.entrance.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, with Robolectric as the device: opens the launcher activity, follows each
 * screen the app opens until the main screen, and writes a picture of each to target/screens/.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	static final File SCREENS = new File("target/screens");
	int count = 0;

	@Test
	public void start() throws Exception {
		SCREENS.mkdirs();
		Device device = new Device();
		device.start(WelcomeActivity.class);
		Activity shown = null;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			device.step();
			Activity top = device.top();
			if (top == null)
				break;
			if (top != shown) {
				shown = top;
				if (top instanceof MainActivity) {
					device.step();
					capture(top, "");
					break;
				}
				capture(top, "");
			}
			if (top instanceof UserHelpActivity) {
				// the user pages through the help with the remote's right key
				top.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
				if (!top.isFinishing())
					capture(top, "-page");
			}
			Thread.sleep(50);
		}
	}

	void capture(Activity activity, String suffix) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String name = String.format("%02d-%s%s.png", ++count, activity.getClass().getSimpleName(), suffix);
		try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		System.out.println("screen " + name + ": " + activity.getClass().getName() + " " + texts);
	}

	static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
