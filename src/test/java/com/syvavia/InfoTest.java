/*
 * Robolectric tests of the Info activity that drive its buttons, menu and back key and check what
 * reaches StubServer. Each test gets a sign-in intent from SignInPageTest and opens Info through
 * open, which fakes a GSM phone and an optional last GPS fix before setup runs. takePhoto, submit
 * and post then feed a camera result, press submit and read back the status the stub API kept.
 * Submitting and the cell lookup finish on the app's own threads, so their results are awaited
 * with waitFor rather than read at once.
 */
package com.syvavia;

import static com.syvavia.SignInPageTest.directSignIn;
import static com.syvavia.SignInPageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.syvavia.com.User;
import com.syvavia.stubs.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	/**
	 * This lac/cid pair is absent from stubs/cell_towers.csv, so the cell lookup finds no location
	 * and posts carry no coordinates, as location_withNoFixLooksUpTheCell checks.
	 */
	static final int UNKNOWN_LAC = 1, UNKNOWN_CID = 1;

	@Before
	public void startServers() throws Exception {
		// start returns at once after its first call, so the servers and what they kept are shared
		// across tests. That is why post reads the newest sent id rather than a fixed one.
		StubServer.start();
	}

	/** Opens Info on a GSM phone of the operator 46000, on the cell (lac, cid), with the last fix given or none. */
	static Info open(Intent intent, int lac, int cid, Location fix) {
		ActivityController<Info> controller = Robolectric.buildActivity(Info.class, intent);
		Info info = controller.get();
		// The phone and location fakes go on the controller's activity before setup() runs its
		// lifecycle, so they are in place when Info first reads them.
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) info.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setNetworkOperator("46000");
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		phone.setCellLocation(cell);
		if (fix != null) {
			// The fix is registered under its own provider, so a GPS fix answers the last-known
			// query for GPS only.
			shadowOf((LocationManager) info.getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(fix.getProvider(), fix);
		}
		return controller.setup().get();
	}

	static Info open() {
		// With no fix and an unknown cell, posts made through this helper carry no lat or long.
		return open(directSignIn(), UNKNOWN_LAC, UNKNOWN_CID, null);
	}

	static Bitmap takePhoto(Info info) {
		info.findViewById(R.id.take_photo).performClick();
		// Checks that Info asked for the camera, then answers that same request with the bitmap in
		// the "data" extra, as a thumbnail result. The bitmap is returned so tests can compare by
		// identity.
		Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		return photo;
	}

	static String submit(Info info) throws Exception {
		// The count is taken before the click, so only a toast shown after it ends the wait; the
		// latest toast's text alone could belong to an earlier toast.
		int toasts = ShadowToast.shownToastCount();
		info.findViewById(R.id.submit).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Takes a photo, submits it and returns what the microblog API kept. */
	static Map<String, String> post(Info info) throws Exception {
		takePhoto(info);
		// The success text is asserted first, so a failed post fails here rather than at the
		// lookups below.
		assertEquals("信息已发布", submit(info));
		// Takes the newest id the collector received and returns the fields StubServer stored
		// under it, where "pic" is the picture's byte count.
		String id = StubServer.sentIds.get(StubServer.sentIds.size() - 1);
		return StubServer.statuses.get(id);
	}

	static void choose(Info info, String title) {
		// A RoboMenu filled by Info's own onCreateOptionsMenu stands in for the options panel.
		// Every item whose title matches is selected; if no title matches, nothing is selected and
		// nothing fails.
		Menu menu = new RoboMenu(info);
		info.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				info.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
			}
		}
	}

	static Bitmap shown(Info info) {
		// This throws ClassCastException if the ImageView holds a drawable that is not a
		// BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) info.findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	@Test
	public void location_takesLastKnownFix() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.5);
		fix.setLongitude(114.25);
		Map<String, String> status = post(open(directSignIn(), UNKNOWN_LAC, UNKNOWN_CID, fix));
		// The API stores coordinates as form text. 30.5 and 114.25 are exact binary fractions, so
		// their text survives the round trip unchanged.
		assertEquals("30.5", status.get("lat"));
		assertEquals("114.25", status.get("long"));
	}

	static double latitude(Info info) {
		// Reads Info's private latitude field by reflection; the generic result is unboxed to
		// double.
		return ReflectionHelpers.getField(info, "latitude");
	}

	@Test
	public void location_withNoFixLooksUpTheCell() throws Exception {
		Info info = open(directSignIn(), 4321, 1234, null);
		assertEquals(400, latitude(info), 0); // Info opens without waiting for the lookup
		// A latitude never exceeds 90, so a value below it shows the cell lookup has answered and
		// replaced the 400 held before.
		waitFor(() -> latitude(info) < 90);
		Map<String, String> status = post(info);
		// Cell 4321/1234 on operator 46000 must match the row of stubs/cell_towers.csv holding
		// these coordinates.
		assertEquals("39.9087", status.get("lat"));
		assertEquals("116.3975", status.get("long"));

		status = post(open());
		assertFalse(status.containsKey("lat") || status.containsKey("long"));

		// no SIM: the operator is empty
		ActivityController<Info> noSim = Robolectric.buildActivity(Info.class, directSignIn());
		// The operator is blanked before setup, as open does with its fakes, so Info starts as if
		// it had no SIM and must post without coordinates.
		shadowOf((TelephonyManager) noSim.get().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("");
		status = post(noSim.setup().get());
		assertFalse(status.containsKey("lat") || status.containsKey("long"));
	}

	@Test
	public void location_updatesStopWhenInfoCloses() {
		ActivityController<Info> controller = Robolectric.buildActivity(Info.class, directSignIn()).setup();
		ShadowLocationManager locations = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
		// Info's location listener is registered by the time setup returns and must be gone after
		// destroy.
		assertFalse(locations.getRequestLocationUpdateListeners().isEmpty());
		controller.destroy();
		assertTrue(locations.getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void choosePicture_showsItInTheImageView() throws Exception {
		Info info = open();
		info.findViewById(R.id.image_from_mobile).performClick();
		Intent gallery = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The PNG bytes are served for that content URI. Info only gets them by opening the
		// returned URI through its content resolver, and a 40x30 result shows they were decoded.
		shadowOf(info.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(40, shown(info).getWidth());
		assertEquals(30, shown(info).getHeight());
	}

	@Test
	public void takePhoto_showsItInTheImageView() {
		Info info = open();
		// assertSame proves that Info shows the camera's own bitmap object, not a copy or a
		// rescaled one.
		assertSame(takePhoto(info), shown(info));
	}

	@Test
	public void submit_postsTextPictureAndHandsOnTheId() throws Exception {
		Info info = open();
		((EditText) info.findViewById(R.id.twitts)).setText("路口 @乞讨儿童数据库");
		Map<String, String> status = post(info);
		assertEquals("路口 @乞讨儿童数据库", status.get("status"));
		// StubServer stores a file part as its byte count, so any positive number shows that a
		// JPEG was uploaded.
		assertTrue(Integer.parseInt(status.get("pic")) > 0);
	}

	@Test
	public void submit_withNoPictureAsksForOne() throws Exception {
		assertEquals("请选择一张图片", submit(open()));
	}

	@Test
	public void submit_refusedPostSaysSo() throws Exception {
		User user = new User();
		user.username = "alice@mail.example";
		user.password = "wrong";
		// This intent does not come from SignInPage, so nothing checks the wrong password before
		// the upload; the API's refusal alone makes the post fail.
		Intent intent = new Intent().putExtra("user", user);
		Info info = open(intent, UNKNOWN_LAC, UNKNOWN_CID, null);
		takePhoto(info);
		assertEquals("信息发布失败", submit(info));
	}

	@Test
	public void menuClear_bringsBackPlaceholderAndDefaultTextAndDropsPicture() throws Exception {
		Info info = open();
		EditText twitts = info.findViewById(R.id.twitts);
		String defaultText = twitts.getText().toString();
		takePhoto(info);
		twitts.setText("something else");
		choose(info, "清除内容");
		ImageView image = info.findViewById(R.id.image);
		// Clearing must bring back the resource placeholder and the starting text and drop the
		// photo. The last submit checks the photo is gone by asking for a picture again.
		assertEquals(R.drawable.image, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(defaultText, twitts.getText().toString());
		assertEquals("@随手拍照解救乞讨儿童 @乞讨儿童数据库 ", defaultText);
		assertEquals("请选择一张图片", submit(info));
	}

	@Test
	public void menuSignOut_forgetsSignInAndOpensSignInPage() throws Exception {
		SignInPage page = SignInPageTest.signIn("alice@mail.example", "alice-secret");
		// Info is opened with the intent a real sign-in started, so its account is the one
		// SignInPage remembered.
		Info info = open(shadowOf(page).getNextStartedActivity(), UNKNOWN_LAC, UNKNOWN_CID, null);
		choose(info, "注销登陆");
		assertTrue(info.isFinishing());
		assertEquals(SignInPage.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		// A fresh SignInPage that does not finish at once shows the remembered account is gone;
		// compare rememberedSignIn_goesStraightToInfoWithSavedAccount.
		assertFalse(SignInPageTest.start().isFinishing());
	}

	@Test
	public void backKey_asksBeforeClosing() {
		Info info = open();
		// The negative button goes first, then the positive, so the dialog's question and the
		// still-open activity are checked on both rounds, and only the positive button finishes
		// Info.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("确定要退出吗", shadowOf(dialog).getMessage());
			assertFalse(info.isFinishing());
			dialog.getButton(button).performClick();
			// Idling runs the work posted by the click before the next key press or the final
			// check.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(info.isFinishing());
	}
}
