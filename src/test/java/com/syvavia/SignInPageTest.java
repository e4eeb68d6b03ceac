/*
 * Robolectric tests of SignInPage, plus helpers that InfoTest reuses. start builds a page through
 * setup, signIn types an account and waits for the network answer, directSignIn returns the intent
 * the public-account button starts, and userOf reads the User carried to Info. Sign-in calls reach
 * StubServer over real sockets from the app's threads, so waitFor polls between idles of the main
 * looper.
 */
package com.syvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.syvavia.com.User;
import com.syvavia.stubs.StubServer;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInPageTest {

	@Before
	public void startServers() throws Exception {
		StubServer.start();
	}

	/** Idles the main looper until done, while the app's network threads work. */
	static void waitFor(BooleanSupplier done) throws Exception {
		// This polls at most 200 times with 50 ms sleeps, about ten seconds; if the condition is
		// still false, the final assert fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			// The flag is also cleared so that sleep does not throw InterruptedException at once.
			Thread.interrupted(); // the app's handlers interrupt the main thread
			Thread.sleep(50);
			// Idling runs what the app's threads posted to the main looper, such as a toast or an
			// activity start, which would otherwise never run in the test.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Cleared again so that no interrupt leaks into the test's later sleeps or waits.
		Thread.interrupted();
		assertTrue(done.getAsBoolean());
	}

	static SignInPage start() {
		return Robolectric.buildActivity(SignInPage.class).setup().get();
	}

	/** Types the account, clicks sign-in and waits for Info to open or a toast. */
	static SignInPage signIn(String username, String password) throws Exception {
		SignInPage page = start();
		((EditText) page.findViewById(R.id.sign_in_page_username)).setText(username);
		((EditText) page.findViewById(R.id.sign_in_page_password)).setText(password);
		page.findViewById(R.id.sign_in_page_button_sign).performClick();
		// Success finishes the page and failure shows a toast, so either one ends the wait.
		waitFor(() -> page.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		return page;
	}

	/** Clicks direct sign-in and returns the intent that opens Info. */
	static Intent directSignIn() {
		SignInPage page = start();
		page.findViewById(R.id.sign_in_page_button_direct_sign).performClick();
		// The started intent is read at once, without waitFor, because direct sign-in starts Info
		// during the click itself.
		return shadowOf(page).getNextStartedActivity();
	}

	static User userOf(Intent intent) {
		assertEquals(Info.class.getName(), intent.getComponent().getClassName());
		// The intent is checked to target Info before its "user" extra is read.
		return (User) intent.getExtras().getSerializable("user");
	}

	@Test
	public void start_showsLogoFieldsButtonsAndSignUpLink() {
		SignInPage page = start();
		ImageView logo = page.findViewById(R.id.logo);
		assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
		for (int id : new int[] { R.id.sign_in_page_username, R.id.sign_in_page_password,
				R.id.sign_in_page_button_sign, R.id.sign_in_page_button_direct_sign, R.id.signup }) {
			assertTrue(page.findViewById(id).isShown());
		}
	}

	@Test
	public void signIn_goodAccountOpensInfoForThatUser() throws Exception {
		SignInPage page = signIn("alice@mail.example", "alice-secret");
		User user = userOf(shadowOf(page).getNextStartedActivity());
		assertEquals("alice@mail.example", user.username);
		assertEquals("alice-secret", user.password);
	}

	@Test
	public void signIn_refusedAccountShowsToastAndStays() throws Exception {
		SignInPage page = signIn("alice@mail.example", "wrong");
		assertEquals("登录失败,请检查网络,用户名与密码", ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void directSignIn_opensInfoWithPublicAccount() {
		assertEquals("public.account@mail.example", userOf(directSignIn()).username);
	}

	@Test
	public void rememberedSignIn_goesStraightToInfoWithSavedAccount() throws Exception {
		signIn("bob@mail.example", "bob-secret");
		SignInPage again = start();
		// The page finishes without any click, which shows that the account saved by the sign-in
		// earlier in this test is used again.
		assertTrue(again.isFinishing());
		User user = userOf(shadowOf(again).getNextStartedActivity());
		assertEquals("bob@mail.example", user.username);
		assertEquals("bob-secret", user.password);
	}

	@Test
	public void signUpLink_opensSignUpPageInBrowser() {
		SignInPage page = start();
		page.findViewById(R.id.signup).performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://t.sina.cn", intent.getDataString());
	}
}
