/*
 * Drives the camera activity under Robolectric and checks what it shows, saves and stores. Each
 * test starts from the activity that setUp builds. Most tests then call surface, which runs the
 * view's surface callbacks so that the camera starts previewing, and frame, which pushes a built
 * NV21 frame through the camera's preview callback. touch presses a screen point, and picture
 * reads the bitmap the view last put into the image view. The fields are shared by these helpers,
 * so surface must run before frame can find a camera.
 */
package rhpa.InfraredCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.ads.AdView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's features, run through the activity as Robolectric starts it. Native graphics, so that
 * the pictures hold real pixels; external storage mounted, so that saves stay in Robolectric's folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfraredCameraActivityTest {
	/**
	 * Kept so that lifecycleKeepsTheBanner can drive pause, stop and destroy on the same activity.
	 */
	ActivityController<InfraredCameraActivity> controller;
	InfraredCameraActivity activity;
	SurfView view;
	Camera camera;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() takes the activity through create, start and resume, so the view and banner
		// already exist.
		controller = Robolectric.buildActivity(InfraredCameraActivity.class).setup();
		activity = controller.get();
		view = activity.m_myview;
	}

	// Creates and sizes the surface through the callbacks the view registered, and keeps its camera.
	void surface(SurfView target, int width, int height) {
		FakeSurfaceHolder holder = shadowOf(target).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.OPAQUE, width, height);
		}
		// Read only after the callbacks, since the tests work on the camera those callbacks leave
		// in this field.
		camera = ReflectionHelpers.getField(target, "mCamera");
	}

	// Hands the camera's callback an NV21 frame without colour: Y top in the first half of the rows.
	void frame(int top, int bottom) {
		// The preview size sets the frame length: at 640 by 480, half is 153600 and data holds
		// 460800 bytes.
		Camera.Size size = camera.getParameters().getPreviewSize();
		int half = size.width * size.height / 2;
		byte[] data = new byte[half * 3];
		// A value of 128 in the chroma bytes means no colour, so only Y decides each pixel's
		// value.
		Arrays.fill(data, (byte) 128);
		Arrays.fill(data, 0, half, (byte) top);
		Arrays.fill(data, half, half * 2, (byte) bottom);
		shadowOf(camera).invokePreviewCallback(data);
	}

	void touch(float x, float y) {
		// Only ACTION_DOWN is sent; every reaction the tests check follows from a press alone.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	Bitmap picture() {
		// This cast assumes the view has already drawn at least one frame.
		return ((BitmapDrawable) activity.targetImage.getDrawable()).getBitmap();
	}

	// Green carries the value, red and blue a tenth of it, within RGB_565's or JPEG's steps.
	static void assertTint(int value, int pixel) {
		assertEquals(value, Color.green(pixel), 6);
		assertEquals(value / 10, Color.red(pixel), 8);
		assertEquals(value / 10, Color.blue(pixel), 8);
	}

	// The marker is the yellow placeholder; the band under it is grey.
	boolean marker(int x, int y) {
		return Color.red(picture().getPixel(x, y)) > 200;
	}

	@Test
	public void start() {
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertSame(activity, view.mInfraredCameraActivity);
		// The default locale gives 2; koreanLocaleGivesKoreanTexts shows that Korean gives 1.
		assertEquals(2, view.language);
		assertSame(activity.findViewById(R.id.targetImage), view.targetImage);
		assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.benner)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void previewDrawsTheTintedFrameTurnedToPortrait() {
		surface(view, 480, 800);
		List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
		// NV21 takes 12 bits a pixel, so a 640 by 480 preview needs 460800 bytes a buffer.
		assertEquals(640 * 480 * 12 / 8, buffers.get(0).length);
		// A turn of 90 degrees makes the landscape preview fill the 480 by 800 portrait picture.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertTrue(shadowOf(camera).isPreviewing());
		frame(60, 100);
		assertEquals(480, picture().getWidth());
		assertEquals(800, picture().getHeight());
		// Y 60 averages 51 and Y 100 averages 97: times 2 plus 40 at sensitivity 2. The frame's first
		// rows stand on the right once turned.
		assertTint(142, picture().getPixel(360, 600));
		assertTint(234, picture().getPixel(120, 600));
		// At sensitivity 2 the marker sits at x 222, the middle of the three marker spots that
		// sensitivityColumnsSetTheNextFrame checks.
		assertTrue(marker(222, 54));
		assertFalse(marker(24, 32));
		// A second buffer is queued once one frame has been handled, so the next frame has a
		// buffer to fill.
		assertEquals(2, buffers.size());
	}

	@Test
	public void torchColumnTogglesTheTorchWithAClick() {
		surface(view, 480, 800);
		touch(60, 40);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		// The click plays through the view's sound pool, which the shadow records.
		assertTrue(shadowOf(view.pool).wasResourcePlayed(R.raw.click));
		frame(60, 60);
		// The torch marker shows only after a frame, because the picture is redrawn from the
		// frame.
		assertTrue(marker(24, 32));
		touch(60, 40);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
	}

	@Test
	public void sensitivityColumnsSetTheNextFrame() {
		surface(view, 480, 800);
		// column x, sensitivity, green of Y 60, marker x
		int[][] columns = {{150, 3, 213, 137}, {240, 2, 142, 222}, {320, 1, 71, 307}};
		for (int[] column : columns) {
			touch(column[0], 40);
			frame(60, 60);
			assertEquals(column[1], view.sensitivity);
			// Each new sensitivity first shows in the frame after the touch.
			assertTint(column[2], picture().getPixel(240, 600));
			assertTrue(marker(column[3], 54));
		}
	}

	@Test
	public void screenFlashPaintsWhiteUntilTheNextTouch() {
		surface(view, 480, 800);
		touch(420, 40);
		// The screen flash stops the preview, and the next frame is painted plain white.
		assertFalse(shadowOf(camera).isPreviewing());
		frame(60, 60);
		assertEquals(Color.WHITE, picture().getPixel(240, 400));
		assertEquals("If you touch the screen to Flash end.", ShadowToast.getTextOfLatestToast());
		// Any touch ends the flash; the preview starts again and frames are tinted as before.
		touch(240, 600);
		assertTrue(shadowOf(camera).isPreviewing());
		frame(60, 60);
		assertTint(142, picture().getPixel(240, 400));
	}

	@Test
	public void surfaceDestroyedReleasesTheCamera() {
		surface(view, 480, 800);
		FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
		// Calling ScreenFlash after the camera is released leaves the image view empty.
		view.ScreenFlash();
		assertNull(activity.targetImage.getDrawable());
	}

	@Test
	public void bandAndColumnsScaleWithAWiderSurface() {
		// At 720 by 1280 every limit is 1.5 times its value at 480 wide: 172 is the last torch x,
		// 547 the last x for sensitivity 1, and y 120 the band's last row.
		surface(view, 720, 1280);
		touch(172, 120);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		touch(173, 120);
		assertEquals(3, view.sensitivity);
		touch(547, 120);
		assertEquals(1, view.sensitivity);
		// A frame must arrive before a touch below the band can save anything.
		frame(60, 60);
		// Row 121 lies under the band, so this touch saves the frame and leaves the sensitivity at
		// 1.
		touch(300, 121);
		assertEquals(1, view.sensitivity);
		assertEquals("Save OK!!!", ShadowToast.getTextOfLatestToast());
		touch(548, 120);
		assertTrue(view.m_ScreenFlash);
	}

	@Test
	public void decodeClampsDarkAndBrightValues() {
		int[] rgba = new int[4];
		view.sensitivity = 2;
		view.decodeYUV420SP(rgba, new byte[] {10, 16, 10, 16, (byte) 128, (byte) 128}, 2, 2);
		// Y below 16 counts as black: 0 * 2 + 2 * 20 = 40.
		assertEquals(0xff042804, rgba[0]);
		assertEquals(rgba[0], rgba[1]);
		view.sensitivity = 3;
		view.decodeYUV420SP(rgba, new byte[] {-1, -1, -1, -1, (byte) 128, (byte) 128}, 2, 2);
		assertEquals(0xff19ff19, rgba[3]);
	}

	@Test
	public void touchBelowTheBandSavesTheFrame() throws Exception {
		surface(view, 480, 800);
		touch(240, 600);
		// With no frame yet, the touch saves nothing and does not even create the folder.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").exists());
		frame(60, 100);
		touch(240, 600);
		File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
		assertEquals(1, saved.length);
		// The name is Night_, then four digits, an underscore and six digits.
		assertTrue(saved[0].getName().matches("Night_\\d{4}_\\d{6}\\.jpg"));
		byte[] bytes = Files.readAllBytes(saved[0].toPath());
		Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(480, jpeg.getWidth());
		assertEquals(800, jpeg.getHeight());
		// The saved JPEG keeps the picture's size and tint, within the JPEG tolerance of
		// assertTint.
		assertTint(234, jpeg.getPixel(120, 600));
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals("file://" + saved[0].getPath(), scan.getDataString());
		assertTrue(shadowOf(view.pool).wasResourcePlayed(R.raw.camera));
		assertEquals("Save OK!!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsAreWrittenAfterTouchesAndReadBack() throws Exception {
		surface(view, 480, 800);
		// This sets sensitivity 1, and the next touch turns the torch on; the settings file is
		// written after these touches.
		touch(320, 40);
		touch(60, 40);
		File select = new File(SunUtil.makeDir("InfraredCamera"), "select.dat");
		DataInputStream in = new DataInputStream(new FileInputStream(select));
		// The file holds three ints: the sensitivity 1, the torch flag 1 and a third value that is
		// 0 here.
		assertEquals(1, in.readInt());
		assertEquals(1, in.readInt());
		assertEquals(0, in.readInt());
		in.close();
		// The host keeps one set of parameters per camera: the torch goes off, so that the new view
		// must turn it on.
		camera.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		// The constructor reads the file, so the sensitivity is 1 before any surface exists.
		SurfView restored = new SurfView(activity);
		assertEquals(1, restored.sensitivity);
		surface(restored, 480, 800);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
	}

	@Test
	public void missingOrShortSettingsKeepTheDefaults() throws Exception {
		SurfView fresh = new SurfView(activity);
		assertEquals(2, fresh.sensitivity);
		assertFalse(fresh.FlashMode);
		// Writing only two ints checks that a short file still sets the first two values.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(SunUtil.makeDir("InfraredCamera"), "select.dat")));
		out.writeInt(3);
		out.writeInt(1);
		out.close();
		SurfView shortFile = new SurfView(activity);
		assertEquals(3, shortFile.sensitivity);
		assertTrue(shortFile.FlashMode);
		// With the third int missing, m_ScreenFlash keeps false.
		assertFalse(shortFile.m_ScreenFlash);
	}

	@Test
	public void infoMenuShowsTheUsageDialog() {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The info item has id 1.
		MenuItem item = menu.findItem(1);
		assertEquals("Infomation", item.getTitle().toString());
		assertTrue(activity.onOptionsItemSelected(item));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Use Infomation", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Left button is Front flash.\n"));
		Button ok = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("OK", ok.getText().toString());
		// Clicking the neutral button posts the dismissal to the main looper, so the idle call
		// lets it run before the check.
		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanLocaleGivesKoreanTexts() {
		// The "ko" qualifier switches the view to language 1, and the menu title, dialog title and
		// save toast all take their Korean texts.
		assertEquals(1, view.language);
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("\uc815\ubcf4", menu.findItem(1).getTitle().toString());
		activity.onOptionsItemSelected(menu.findItem(1));
		assertEquals("\uc0ac\uc6a9\uc815\ubcf4", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		surface(view, 480, 800);
		frame(60, 60);
		touch(240, 600);
		assertEquals("\uc0ac\uc9c4\uc774 \uc800\uc7a5\ub418\uc5c8\uc2b5\ub2c8\ub2e4!!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lifecycleKeepsTheBanner() {
		// The whole lifecycle runs, so that the banner's pause, resume and destroy calls happen
		// along the way.
		controller.pause().resume().pause().stop().destroy();
		assertTrue(activity.isDestroyed());
		// After destroy, the banner is still the layout's first child.
		assertTrue(activity.layout.getChildAt(0) instanceof AdView);
	}
}
