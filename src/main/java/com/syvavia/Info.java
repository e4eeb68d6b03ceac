/*
 * Screen for writing a status, attaching a photo and posting it with a location. onCreate reads
 * the User passed in by SignInPage and starts the location work in GPS(). GPS first registers for
 * cell changes and records the current cell. Then it takes the last known fix from every enabled
 * provider. If no provider gave a fix, it starts a background cell-ID lookup through
 * CellIDToLatLong. The photo comes back through onActivityResult into the bitmap field. The submit
 * button then runs postUpdate on a worker thread, and the worker reports the outcome to
 * messageHandler on the UI thread.
 */
package com.syvavia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.syvavia.com.Communication;
import com.syvavia.com.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Info extends Activity {

	/* GLOBAL DATA */
	private EditText editTwitts;
	private Button btnCancel, btnSubmit, btnChoosePic, btnTakePic;
	private ImageView image;
	private Bitmap bitmap;

	/**
	 * The network operator string from TelephonyManager. GPS passes the characters from index 4
	 * onward as the network code.
	 */
	private String mccmnc;
	private int mainCi;
	private int mainLac;
	private int networkId;
	private int systemId;
	private int signalStrength;
	/**
	 * Cell IDs of the neighbouring cells, set by setCellLocationInfo. Nothing in this class reads
	 * them afterwards.
	 */
	private int[] ci;
	private int[] lac;
	private double baseStationLatitude;
	private double baseStationLongitude;
	private int baseStationId;

	/**
	 * 400 means no fix has been obtained yet. GPS tests latitude > 90 to decide whether to fall
	 * back to the cell lookup, and postUpdate skips coordinates while either value is 400.
	 */
	private double latitude = 400L;
	private double longtitude = 400L;
	private double accuracy = 0;

	private TelephonyManager manager;
	private PhoneStateListener celllocationListener;

	private SharedPreferences sp;

	public static final int ERROR_AUTH_FAILD = 40302;

	public static final int ERROR_INVALID_WEIBO_USER = 40313;

	User user;

	/**
	 * SUCCESS_SIGNIN and UNKNOW_ERROR_SIGNIN are the message codes that the submit worker sends to
	 * messageHandler. UNKNOW_ERROR, turned into a string, is the value postUpdate returns on
	 * failure.
	 */
	public static final int SUCCESS_SIGNIN = 200, UNKNOW_ERROR = -99,
			UNKNOW_ERROR_SIGNIN = -999;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		sp = getSharedPreferences("config", MODE_PRIVATE);
		Bundle bundle = getIntent().getExtras();
		// Needs the "user" extra that SignInPage.jumpToNext puts into the intent. Without it,
		// bundle is null and onCreate throws.
		user = (User) bundle.getSerializable("user");
		/*
		 * Twitts
		 */
		editTwitts = (EditText) findViewById(R.id.twitts);

		/* GPS */
		this.locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		Log.d("GPS", "Before gps");

		// Must run after locationManager is assigned just above, because GPS() iterates over its
		// providers.
		GPS();

		/*
		 * Image set
		 */
		image = (ImageView) findViewById(R.id.image);
		image.setImageResource(R.drawable.image);

		/*
		 * ACTION : Choose picture Button
		 */
		setChoosePicButton();
		/*
		 * ACTION : Take picture Button
		 */
		setTakePicButton();
		setSubmitButton();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 is the camera intent from setTakePicButton. The thumbnail arrives in the
		// "data" extra. If the user cancels, data is null, and the exception is swallowed, leaving
		// the old bitmap in place.
		if (requestCode == 2) {
			try {
				Bundle bundle = data.getExtras();
				Bitmap b = (Bitmap) bundle.get("data");
				this.bitmap = b;
				image.setImageBitmap(b);
			} catch (Exception e) {

			}
		}
		// Request code 3 is the gallery picker from setChoosePicButton. The picked content URI is
		// decoded into a full Bitmap, but only when the result is RESULT_OK.
		if (requestCode == 3) {

			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				ContentResolver cr = this.getContentResolver();
				try {

					Bitmap bitmap = BitmapFactory.decodeStream(cr
							.openInputStream(uri));
					this.bitmap = bitmap;

					image.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setChoosePicButton() {
		btnChoosePic = (Button) findViewById(R.id.image_from_mobile);
		btnChoosePic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 3);
			}

		});
	}

	public void setTakePicButton() {
		btnTakePic = (Button) findViewById(R.id.take_photo);
		btnTakePic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(

				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(it, 2);
			}
		});
	}

	public void setSubmitButton() {
		btnSubmit = (Button) findViewById(R.id.submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A picture is required before posting. Without one, only a toast is shown and
				// nothing is sent.
				if (bitmap == null) {
					Toast toast = Toast.makeText(getApplicationContext(), "请选择一张图片", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					signinDialog = ProgressDialog.show(Info.this, "请稍候",
							"正在发布微博并上传", true, true,
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									Message m = new Message();
									// Code 100 matches no case in messageHandler, so cancelling
									// the dialog only closes it and does not stop the worker
									// thread.
									m.what = 100;
									messageHandler.sendMessage(m);
								}
							});
					new Thread() {
						@Override
						public void run() {
							try {
								Message m = new Message();
								// The upload does network I/O, so it runs on this worker thread.
								// The result goes back to the UI thread through messageHandler,
								// which shows the toast.
								String id = postUpdate();

								if (Integer.toString(UNKNOW_ERROR).equals(id)) {
									m.what = UNKNOW_ERROR_SIGNIN;
								} else {
									m.what = SUCCESS_SIGNIN;
								}
								messageHandler.sendMessage(m);

							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Runs whether or not postUpdate threw, so the progress dialog
								// always closes. If an exception occurred, no message is sent and
								// no toast appears.
								signinDialog.dismiss();
							}
						}
					}.start();
				}

			}
		});
	}

	private String postUpdate() {
		Communication com1 = new Communication(user.username, user.password);
		String url = "https://api.t.sina.com.cn/statuses/upload.json";
		Map<String, String> map = new HashMap<String, String>();
		String source = "YOUR_APP_KEY";
		map.put("source", source);
		map.put("status", editTwitts.getText().toString());
		// Coordinates are attached only when both have moved off the 400 starting value, whether
		// from a provider fix or from the cell lookup.
		if (!(latitude == 400L || longtitude == 400L)) {
			map.put("lat", Double.toString(latitude));
			map.put("long", Double.toString(longtitude));
		}
		// Uses the credentials of the User received in onCreate. Its result is passed to sentId
		// and then returned, and the submit worker compares it with the string "-99" to choose
		// between success and failure.
		String id = com1.postImg(url, map, bitmap, user.username, user.password);
		com1.sentId(id);
		return id;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST + 0, 0, "清除内容");
		menu.add(Menu.NONE, Menu.FIRST + 1, 0, "注销登陆");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST + 0:
			// Resets the form: default image, preset status text, and a null bitmap, so submit
			// will ask for a new picture.
			image.setImageResource(R.drawable.image);
			editTwitts.setText("@随手拍照解救乞讨儿童 @乞讨儿童数据库 ");
			bitmap = null;
			break;
		case Menu.FIRST + 1:
			// Clearing isLog stops SignInPage.onCreate from skipping straight back to this screen.
			// finish() then removes this activity from the back stack.
			sp.edit().putBoolean("isLog", false).commit();
			Intent intent = new Intent();
			intent.setClass(this, com.syvavia.SignInPage.class);
			startActivity(intent);
			finish();
		}
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			new AlertDialog.Builder(this).setTitle("退出应用")
					.setMessage("确定要退出吗")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Info.this.finish();
						}
					}).show();
			// Returning true consumes the back key, so the activity closes only when the confirm
			// button in the dialog calls finish().
			flag = true;
			break;

		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	LocationManager locationManager;// GPS
	private List<LocationListener> locationListeners = new ArrayList<LocationListener>();

	/**
	 * Handling response
	 */
	public ProgressDialog signinDialog = null;
	private String jsonWifiInfo = "", jsonGPS = "";

	/**
	 * Runs on the UI thread that created it and handles the result codes from the submit worker.
	 * The success case falls into an empty default case, so the missing break has no effect. Any
	 * other code, such as 100 from cancelling, is ignored.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast toast;
			switch (msg.what) {
			case UNKNOW_ERROR_SIGNIN:
				Thread.currentThread().interrupt();
				signinDialog.dismiss();
				toast = Toast.makeText(getApplicationContext(), "信息发布失败",
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			case SUCCESS_SIGNIN:
				Thread.currentThread().interrupt();
				signinDialog.dismiss();
				toast = Toast.makeText(getApplicationContext(), "信息已发布",
						Toast.LENGTH_SHORT);
				toast.show();
			default:
			}
		}
	};

	/**
	 * Must run before GetTelInfo, which reads manager. Later cell changes call GetTelInfo again,
	 * which refreshes mccmnc, mainCi, mainLac and the neighbour arrays.
	 */
	private void RegisterTelInfoL() {
		manager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		celllocationListener = new PhoneStateListener() {
			@Override
			public void onCellLocationChanged(CellLocation location) {
				GetTelInfo();
			}
		};
		manager.listen(celllocationListener, PhoneStateListener.LISTEN_CELL_LOCATION);
	}

	public void GetTelInfo() {
		Log.d("Pos", "Getting tel info");

		mccmnc = manager.getNetworkOperator();

		CellLocation location = manager.getCellLocation();
		setCellLocationInfo(location);

	}

	private void setCellLocationInfo(CellLocation location) {
		// Cell details are read only on GSM phones. On a GSM phone, a negative cid returns early,
		// which also skips the neighbour refresh below and keeps the previous values.
		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			if (location != null) {
				GsmCellLocation gsmL = (GsmCellLocation) location;
				if (gsmL.getCid() < 0)
					return;
				mainCi = gsmL.getCid();
				mainLac = gsmL.getLac();
				Log.d("cid", "Lac:" + mainLac + " ci:" + mainCi);
			}
		}
		List<NeighboringCellInfo> list = this.manager
				.getNeighboringCellInfo();
		// Builds fresh arrays sized to the current neighbour list and swaps them in at the end,
		// replacing the old arrays rather than updating them.
		int[] ci = new int[list.size()];
		int[] lac = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			NeighboringCellInfo info = list.get(i);
			lac[i] = 0;
			ci[i] = info.getCid();
		}
		this.ci = ci;
		this.lac = lac;
	}

	public void GPS() {
		RegisterTelInfoL();
		editTwitts = (EditText) findViewById(R.id.twitts);

		// true limits the result to enabled providers. If none are enabled, the loop below does
		// nothing and latitude stays at 400.
		List<String> providers = locationManager.getProviders(true);
		String twittString = "@随手拍照解救乞讨儿童" + "@地址：";
		GetTelInfo();
		Log.d("Pos", "mccmnc  " + mccmnc + "lac" + mainLac + "cid" + mainCi);
		for (String provider : providers) {
			Log.d("Pos", "Inside provider");
			LocationListener listener =
					new LocationListener() {

						public void onLocationChanged(Location loc) {

						}

						public void onProviderDisabled(String provider) {

						}

						public void onProviderEnabled(String provider) {

						}

						public void onStatusChanged(String provider, int status,
								Bundle extras) {

						}
					};
			locationListeners.add(listener);
			// The listener does nothing when called. Registering it keeps the provider active,
			// with updates every 1000 ms and no minimum distance, which can keep
			// getLastKnownLocation fresh. onDestroy removes each listener using this list.
			locationManager.requestLocationUpdates(provider, 1000L, 0.0F, listener);
			// Returns null when the provider has no fix yet. The resulting exception is caught, so
			// the values from an earlier provider are kept. When several providers have fixes, the
			// last one in the list wins.
			Location location = locationManager.getLastKnownLocation(provider);
			try {
				latitude = location.getLatitude();
				longtitude = location.getLongitude();
				accuracy = location.getAccuracy();
				Log.d("Pos", "lat:  " + latitude + " accuracy: " + accuracy);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}

		Log.d("Pos", "lat:  " + latitude + " accuracy: " + accuracy);
		// no valid fix from any provider: fall back to cell based lookup
		if (latitude > 90) {
			final CellIDToLatLong cll = new CellIDToLatLong();
			// mcc is only logged. The lookup below passes a fixed "460" as the country code.
			int mcc = 0;

			Log.d("Pos", "mcc:" + mcc);
			// the lookup goes out to the network: off the main thread
			new Thread() {
				@Override
				public void run() {
					try {
						// The parsed value is discarded. The call only makes the lookup fail early
						// when the text after index 4 is not numeric or mccmnc is too short. For
						// example, "12345" gives "5", which parses, and that "5" is sent as the
						// network code.
						Integer.parseInt(mccmnc.substring(4));
						cll.tryToLoate(mainCi, mainLac, mccmnc.substring(4),
								"460");
						// The lookup writes only to cll's fields. They are copied here after it
						// finishes, and keep their starting values of 400 and 0 if the lookup
						// failed.
						latitude = cll.lat;
						longtitude = cll.lon;
						accuracy = cll.acc;
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}.start();
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes every registration made in GPS() and RegisterTelInfoL, so neither the providers
		// nor the telephony service keep calling into a destroyed activity.
		for (LocationListener listener : locationListeners) {
			locationManager.removeUpdates(listener);
		}
		manager.listen(celllocationListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

}
