package os.tools.scriptmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches the launcher through its launcher intent and writes its
 * window to target/launcher.png. Not a test of the suite (run with -Dtest=StartApp): the native
 * graphics mode needs a Robolectric sandbox of its own, and the app's JNI library loads in one only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package manager, the same lookup a home screen uses, so
		// the manifest's launcher entry is exercised.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launcherActivity activity = Robolectric.buildActivity(launcherActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative, so it resolves against the working directory of the test run, and
		// mkdirs creates target if it is missing.
		File png = new File("target/launcher.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Launcher window: " + png.getAbsolutePath());
	}
}
