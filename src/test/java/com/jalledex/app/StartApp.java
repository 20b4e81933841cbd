package com.jalledex.app;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import stubserver.StubServer;

/**
 * The start: starts the replacement server in stubs/, launches the manifest's launcher activity, lets the app settle, prints the screen it
 * shows and its visible texts, and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The app fetches its feeds from the stub server, so the server must be up before the
		// launcher starts.
		StubServer.start();
		AppDriver driver = new AppDriver();
		driver.start(AppDriver.launcher());
		Activity activity = driver.settle();
		System.out.println("Activity: " + activity.getClass().getName());
		View screen = activity.getWindow().getDecorView();
		System.out.println("Texts: " + AppDriver.texts(screen));
		// Only the latest dialog is printed, and only while it still shows.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + AppDriver.texts(dialog.getWindow().getDecorView()));
		}
		// The bitmap is sized from the laid-out decor view; createBitmap throws for a zero width
		// or height.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
	}
}
