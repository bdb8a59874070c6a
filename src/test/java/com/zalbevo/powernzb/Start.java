package com.zalbevo.powernzb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The app's start in its host, run apart from the tests (README): launches PowerNzbActivity with
 * its services in place, lets the main looper run, writes a PNG of the screen and prints the
 * screen's visible text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Robolectric reports every broadcast on stderr: keep those lines out of the screen's text
		System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true) {
			@Override
			public PrintStream format(String format, Object... args) {
				// Only format calls that start with "Intent = " are dropped. Prints of any other
				// form still reach stderr.
				return format.startsWith("Intent = ") ? this : super.format(format, args);
			}
		});
		PowerNzbActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
		// Gives the services 30 × 100 ms = 3 s to post their work to the main looper.
		for (int n = 0; n < 30; n++) {
			Thread.sleep(100);
			Host.idle();
		}
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// Native graphics mode is what gives the drawn pixels. The system property start.png
		// overrides the output path.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("---- screen text ----");
		printText(root);
		System.out.println("---- screenshot: " + png);
	}

	static void printText(View v) {
		// A hidden view is skipped together with all its children. Text is printed depth first in
		// child order.
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
				printText(((ViewGroup) v).getChildAt(n));
			}
		}
	}
}
