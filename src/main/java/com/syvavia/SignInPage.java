/*
 * Sign-in screen that decides which User the posting screen (Info) receives. There are three ways
 * in. Stored credentials are reused when the "isLog" preference is set. The direct button uses a
 * built-in account. The sign-in button verifies typed credentials on a worker thread. Every path
 * ends in jumpToNext, which sets isLog, passes the User in the intent extras and finishes this
 * activity. The "config" preferences are shared with Info, which clears isLog on logout.
 */
package com.syvavia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavia.com.Communication;
import com.syvavia.com.User;

public class SignInPage extends Activity {

	/* Global */

	// CALLBACK
	public static final int UNKNOW_ERROR = -99, UNKNOW_ERROR_SIGNIN = -999;
	public static final int SUCCESS_SIGNIN = 200,
			ERROR_INVALID_WEIBO_USER = 40313, ERROR_AUTH_FAILD = 40302;

	private ImageView appLogo;
	private Button btnDirectSignIn, btnSignIn;
	private TextView signUp;

	private EditText sign_in_page_username,sign_in_page_password;
	private User user;
	
	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_page);
		sp = getSharedPreferences("config",MODE_PRIVATE);

		boolean isLog = sp.getBoolean("isLog", false);

		// After jumpToNext calls finish(), the rest of onCreate still runs, because finish does
		// not return early. The views are still wired up, but the activity is already closing.
		if(isLog)
		{
			user = oldUser();
			jumpToNext();
		}
		// app logo
		appLogo = (ImageView) findViewById(R.id.logo);
		appLogo.setImageResource(R.drawable.logo);

		setDirectSignInButton();
		setSignInButton();

		signUp = (TextView) findViewById(R.id.signup);
		signUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://t.sina.cn");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		sign_in_page_username = (EditText) findViewById(R.id.sign_in_page_username);
		sign_in_page_password = (EditText) findViewById(R.id.sign_in_page_password);

	}

	
	public void setDirectSignInButton() {
		btnDirectSignIn = (Button) findViewById(R.id.sign_in_page_button_direct_sign);
		btnDirectSignIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No server check on this path: the built-in account is handed straight to Info.
				user = publicUser();
				jumpToNext();
			}
		});
	}

	public void setSignInButton() {
		btnSignIn = (Button) findViewById(R.id.sign_in_page_button_sign);
		btnSignIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// newUser saves the typed username and password to preferences before they are
				// verified. After a failed attempt, oldUser will still return those values.
				user = newUser();
				signinDialog = ProgressDialog.show(SignInPage.this, "请稍候",
						"正在验证用户信息", true, true,
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								Message m = new Message();
								m.what = 100;
								messageHandler.sendMessage(m);
							}
						});
				// Verification does network I/O, so it runs on this worker thread, and the outcome
				// is posted to messageHandler. Only the string "-99" counts as failure; any other
				// reply, including null, is treated as success.
				new Thread() {
					@Override
					public void run() {
						try {
							Communication com1 = new Communication(
									user.username, user.password);
							Message m = new Message();
							String json = com1.signInUsingBAuth();
							if (Integer.toString(UNKNOW_ERROR).equals(json)) {
								m.what = UNKNOW_ERROR_SIGNIN;
							} else {
								m.what = SUCCESS_SIGNIN;
							}

							messageHandler.sendMessage(m);

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The dialog always closes, even when signInUsingBAuth throws. In that
							// case no message is sent, so the user stays on this screen with no
							// toast.
							signinDialog.dismiss();
						}
					}
				}.start();
			}
		});
	}

	public void jumpToNext()
	{
		// Setting isLog makes the next launch skip this screen and reuse the stored credentials
		// through oldUser.
		sp.edit().putBoolean("isLog", true).commit();
		/*Jump to the next activity*/
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("user", user);
		intent.putExtras(bundle);
		intent.setClass(SignInPage.this, Info.class);	
        startActivity(intent);
        finish();
	}
	
	public User oldUser()
	{
		User user = new User();
		// Both values are null if no sign-in has ever stored credentials.
		user.username = sp.getString("username", null);
		user.password = sp.getString("password",null);
		return user;
	}
	
	public User newUser()
	{
		User user = new User();
		// Reads the two input fields, so this must run after onCreate has looked them up. The
		// preference writes are committed one after the other, not in a single edit.
		try {
			user.username = sign_in_page_username.getText().toString();
			user.password = sign_in_page_password.getText().toString();
			sp.edit().putString("username", user.username).commit();
			sp.edit().putString("password", user.password).commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return user;
	}
	
	public User publicUser()
	{
		User user = new User();
				try {
					user.username = "public.account@mail.example";
					user.password = "YOUR_PASSWORD";
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				return user;
	}
	
	  public ProgressDialog signinDialog = null;
	    /**
	     * Runs on the UI thread. Only success calls jumpToNext, so a failed check leaves the user
	     * here with a toast. Code 100, sent when the dialog is cancelled, reaches the empty
	     * default case and does nothing.
	     */
	    Handler messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Toast toast;
				switch (msg.what) {
				case UNKNOW_ERROR_SIGNIN:
					Thread.currentThread().interrupt();
					signinDialog.dismiss();
					toast = Toast.makeText(getApplicationContext(),
							"登录失败,请检查网络,用户名与密码", Toast.LENGTH_SHORT);
					toast.show();
					break;
				case SUCCESS_SIGNIN:
					Thread.currentThread().interrupt();
					signinDialog.dismiss();
					jumpToNext();
					break;
				default:
				}
			}
		};
}
