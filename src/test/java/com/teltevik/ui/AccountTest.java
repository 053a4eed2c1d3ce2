/*
 * Drives the account screens against the local ApiServer. Each test builds activities directly
 * with Robolectric, types into fields and clicks buttons. It then checks the toast shown, the next
 * activity the app asked for, and what the server stored in customers, mails or files. Answers
 * arrive asynchronously, so the helpers wait through TestSupport.waitFor. started consumes one
 * requested activity per call, so expected starts must be read in the order they happen.
 */
package com.teltevik.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.teltevik.AppContext;
import com.teltevik.R;
import com.teltevik.TestSupport;
import com.teltevik.widget.UpgradeConfirmAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, auto-login, upgrade, register, forgotten and changed password, settings and log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TestSupport {

	/** waits for the toast and checks it */
	private static void toast(String text) {
		// Waits up to ten seconds without failing, so the assert that follows reports the toast
		// actually shown; reset then clears it so a later check cannot match this one.
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}

	private static String started() {
		Intent next = TestSupport.nextStarted(20000);
		// Consumes the request; null when none comes within twenty seconds.
		return next == null ? null : next.getComponent().getClassName();
	}

	private static LoginActivity logIn(String account, String password) {
		// A fresh screen each time, so the typed values replace whatever the saved login
		// prefilled.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_email, account);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	/** logs in on the open screen with its saved account */
	private static void logIn(LoginActivity login, String password) {
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(HomeActivity.class.getName(), started());
	}

	/** deletes what a folder holds: the device's files may outlast a test */
	private static void empty(File dir) {
		// Contents are emptied before each deletion, since a folder only deletes once empty; the
		// folder itself stays, and a null or missing folder does nothing.
		File[] files = dir == null ? null : dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			empty(files[i]);
			files[i].delete();
		}
	}

	/** the guide was seen: a start goes to log-in or auto-login */
	private static void notFirstRun() {
		// commit writes synchronously, so the next SplashActivity built already reads the flag.
		PreferenceManager.getDefaultSharedPreferences(AppContext.getAppContext()).edit().putBoolean("IS_FIRST_RUN", false).commit();
	}

	private static UpgradeConfirmAlertDialog upgradeDialog() {
		// Fails after twenty seconds if no shown dialog of the upgrade type appears.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeConfirmAlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (UpgradeConfirmAlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void logInChecksTheFieldsAndPasswordRemembersItAndLinksToRegisterAndForgottenPassword() throws Exception {
		// Registered through the server directly, so the screen starts against an existing
		// account.
		TestSupport.register("lin@example.com", "小林", "secret1");
		LoginActivity login = logIn("lin@example.com", "");
		// An empty password alone triggers the missing-fields toast, before any server check.
		toast("请填写账号和密码");
		logIn("lin@example.com", "wrong1");
		toast("密码错误");
		logIn("lin@example.com", "secret1");
		assertEquals(HomeActivity.class.getName(), started());
		assertEquals("小林", AppContext.getAppContext().getLoginInfo().getCustomerName());
		// The saved token must equal the last one the server issued.
		assertEquals(TestSupport.server.customers.get("lin@example.com").get("loginToken").getAsString(), AppContext.getAppContext().getLoginInfo().getLoginToken());

		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Remember-password is ticked by default, so both fields come back prefilled.
		assertEquals("lin@example.com", text(login, R.id.login_email));
		assertEquals("secret1", text(login, R.id.login_password));
		login.findViewById(R.id.login_regist_btn).performClick();
		assertEquals(RegisterActivity.class.getName(), started());
		login.findViewById(R.id.forget_pwd_btn).performClick();
		assertEquals(ForgetPasswordActivity.class.getName(), started());
	}

	@Test
	public void aDeviceWithNoPhoneIdLogsInToo() throws Exception {
		TestSupport.register("lin@example.com", "小林", "secret1");
		// Removes the device id given by TestSupport.device, leaving only ANDROID_ID.
		shadowOf((TelephonyManager) AppContext.getAppContext().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		logIn("lin@example.com", "secret1");
		assertEquals(HomeActivity.class.getName(), started());
	}

	@Test
	public void anUntickedRememberPasswordStaysUntickedOnLaterLogIns() throws Exception {
		TestSupport.register("lin@example.com", "小林", "secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		CheckBox remember = (CheckBox) login.findViewById(R.id.login_ll_remeber_password_check_btn);
		assertTrue(remember.isChecked());
		remember.performClick();
		type(login, R.id.login_email, "lin@example.com");
		logIn(login, "secret1");
		// Two further visits show the unticked state survives logins made with it unticked, not
		// only the first return to the screen.
		for (int visit = 0; visit < 2; visit++) {
			login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			assertFalse(((CheckBox) login.findViewById(R.id.login_ll_remeber_password_check_btn)).isChecked());
			assertEquals("", text(login, R.id.login_password));
			logIn(login, "secret1");
		}
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.register_username, "小王");
		type(register, R.id.register_email, "wang@example.com");
		type(register, R.id.register_password, "secret2");
		register.findViewById(R.id.Button_regist).performClick();
		// The dialog shown after registering signals it finished before the login screen is
		// rebuilt.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Registering replaces the remembered account, while the password stays empty because
		// remembering is still off.
		assertEquals("wang@example.com", text(login, R.id.login_email));
		assertEquals("", text(login, R.id.login_password));
	}

	@Test
	public void autoLoginWithTheSavedTokenGoesHomeAndAStaleTokenBackToLogin() throws Exception {
		TestSupport.register("lin@example.com", "小林", "secret1");
		logIn("lin@example.com", "secret1");
		assertEquals(HomeActivity.class.getName(), started());
		// With the guide marked as seen, SplashActivity tries the saved token.
		notFirstRun();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(HomeActivity.class.getName(), started());

		// A direct login makes the server issue a new token, leaving the app's saved one stale.
		TestSupport.call("customer/getCustomerInfo", "", "", "{\"customerCode\":\"lin@example.com\",\"password\":\"secret1\"}");
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), started());
		toast("自动登录失败, 请重新登录.");
	}

	@Test
	public void upgradeOnStartAndFromSettingsDownloadsTheApkAndRefusesOneNotSignedAsTheApp() throws Exception {
		File folder = new File(AppContext.getAppContext().getDefaultDownloadFolder());
		// Earlier tests may leave files here, and the file counts below need the folder empty.
		empty(folder);
		byte[] apk = TestSupport.server.files.get("update.apk");
		PersonSetActivity set = Robolectric.buildActivity(PersonSetActivity.class).setup().get();
		set.findViewById(R.id.person_set_zher_checkupdate_action).performClick();
		// Before the server's version changes, the check finds no upgrade.
		toast("已经是最新版本.");

		// Raising versionNo in the server's settings makes the next check offer an upgrade.
		TestSupport.server.settings.getAsJsonObject("version").addProperty("versionNo", "1.1");
		Robolectric.buildActivity(SplashActivity.class).setup();
		UpgradeConfirmAlertDialog dialog = upgradeDialog();
		assertEquals("1. 弹幕评论更流畅\n2. 修复已知问题", ((TextView) dialog.findViewById(R.id.textMessage)).getText().toString());
		dialog.findViewById(R.id.bnConfirm).performClick();
		// The file below arrives byte for byte, yet this failure toast appears, so the refusal
		// happens after the download, not while fetching.
		toast("下载失败, 请退出重试!");
		File[] got = folder.listFiles();
		assertEquals(1, got.length);
		assertArrayEquals(apk, Files.readAllBytes(got[0].toPath()));

		set.findViewById(R.id.person_set_zher_checkupdate_action).performClick();
		dialog = upgradeDialog();
		assertEquals("1. 弹幕评论更流畅\n2. 修复已知问题", ((TextView) dialog.findViewById(R.id.textMessage)).getText().toString());
		dialog.findViewById(R.id.bnConfirm).performClick();
		toast("下载失败, 请退出重试!");
		// The second download is kept beside the first, not written over it.
		assertEquals(2, folder.listFiles().length);
		assertNull(TestSupport.nextStarted(500)); // no installer
	}

	@Test
	public void registerValidatesLogsInThenOffersTheProfileOrGoesHome() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_regist_btn).performClick();
		RegisterActivity register = TestSupport.next();
		register.findViewById(R.id.goUserAgree).performClick();
		Intent agree = TestSupport.nextStarted(1000);
		// The agreement link opens the shared page activity with type useragree.
		assertEquals(ZherSetReleaseActivity.class.getName(), agree.getComponent().getClassName());
		assertEquals("useragree", agree.getStringExtra("type"));

		register.findViewById(R.id.Button_regist).performClick();
		// Validation runs in order: empty fields, then the address format, then a password shorter
		// than six.
		toast("请填写账号和密码");
		type(register, R.id.register_username, "小林");
		type(register, R.id.register_email, "lin.example.com");
		type(register, R.id.register_password, "secret1");
		register.findViewById(R.id.Button_regist).performClick();
		toast("请输入正确的邮箱地址");
		type(register, R.id.register_email, "lin@example.com");
		type(register, R.id.register_password, "12345");
		register.findViewById(R.id.Button_regist).performClick();
		toast("密码长度应为6-18位");
		type(register, R.id.register_password, "secret1");
		((RadioButton) register.findViewById(R.id.gender_girl)).setChecked(true);
		register.findViewById(R.id.Button_regist).performClick();
		toast("注册成功");
		// After success the profile dialog shows; the server record and saved login are checked
		// while it is open.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("是否完善个人信息!", ((TextView) dialog.findViewById(R.id.textMessage)).getText().toString());
		JsonObject stored = TestSupport.server.customers.get("lin@example.com");
		assertEquals("小林", stored.get("customerName").getAsString());
		// The girl button is stored as f; the second account, left at the default, is stored as m.
		assertEquals("f", stored.get("sex").getAsString());
		// Registering also logs in: the saved login info already names the new account.
		assertEquals("lin@example.com", AppContext.getAppContext().getLoginInfo().getCustomerCode());
		dialog.findViewById(R.id.bnConfirm).performClick();
		Intent edit = TestSupport.nextStarted(1000);
		assertEquals(PersonZoneProfiltEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("Register", edit.getStringExtra("activityType"));

		// a second account says no to the profile: registering returns OK and the log-in screen goes home
		register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.register_username, "小王");
		type(register, R.id.register_email, "wang@example.com");
		type(register, R.id.register_password, "secret2");
		register.findViewById(R.id.Button_regist).performClick();
		RegisterActivity second = register;
		// Comparing with the first dialog skips it, since it stays the latest until the second
		// appears.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.bnCancel).performClick();
		assertTrue(second.isFinishing());
		// Declining the profile finishes the register screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
		assertEquals("m", TestSupport.server.customers.get("wang@example.com").get("sex").getAsString());
		// The two screens are not linked here, so the result is fed to the first login screen by
		// hand; it must then go home.
		shadowOf(login).receiveResult(new Intent(login, RegisterActivity.class), Activity.RESULT_OK, null);
		assertEquals(HomeActivity.class.getName(), started());
	}

	@Test
	public void forgottenPasswordToastsWhatTheServerWouldMail() throws Exception {
		TestSupport.register("lin@example.com", "小林", "secret1");
		ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		type(forget, R.id.login_username, "nobody@example.com");
		forget.findViewById(R.id.send_btn).performClick();
		// An unknown account is refused and nothing is recorded as mailed.
		toast("该账号不存在");
		type(forget, R.id.login_username, "lin@example.com");
		forget.findViewById(R.id.send_btn).performClick();
		// The server records the mail instead of sending it; exactly one entry, addressed to the
		// account, must exist.
		toast("找回密码邮件将发送至 lin@example.com（服务器未连接邮件服务，邮件未实际发出）");
		assertEquals(1, TestSupport.server.mails.size());
		assertEquals("lin@example.com", TestSupport.server.mails.get(0).get("to").getAsString());
	}

	@Test
	public void changePasswordChecksTheOldOneAndALaterLogInNeedsTheNewOne() throws Exception {
		TestSupport.register("lin@example.com", "小林", "secret1");
		logIn("lin@example.com", "secret1");
		assertEquals(HomeActivity.class.getName(), started());
		PersonSetActivity set = Robolectric.buildActivity(PersonSetActivity.class).setup().get();
		set.findViewById(R.id.person_set_pwd_action).performClick();
		ZherSetResetPwdActivity reset = TestSupport.next();
		type(reset, R.id.login_resetpwd_pwd, "wrong1");
		// The new-password field keeps its value for the second try; only the old password is
		// retyped.
		type(reset, R.id.login_resetpwd_pwd1, "secret22");
		reset.findViewById(R.id.set_commit).performClick();
		toast("原密码错误");
		type(reset, R.id.login_resetpwd_pwd, "secret1");
		reset.findViewById(R.id.set_commit).performClick();
		toast("密码修改成功");
		// A successful change finishes the screen and stores the new password on the server.
		assertTrue(reset.isFinishing());
		assertEquals("secret22", TestSupport.server.customers.get("lin@example.com").get("password").getAsString());

		// Afterwards the old password is refused and only the new one logs in.
		logIn("lin@example.com", "secret1");
		toast("密码错误");
		logIn("lin@example.com", "secret22");
		assertEquals(HomeActivity.class.getName(), started());
	}

	@Test
	public void settingsShowAndClearTheCacheOpenThePagesAndExitFromTheZoneLogsOut() throws Exception {
		TestSupport.register("lin@example.com", "小林", "secret1");
		logIn("lin@example.com", "secret1");
		assertEquals(HomeActivity.class.getName(), started());
		AppContext app = AppContext.getAppContext();
		empty(app.getCacheDir());
		empty(app.getExternalCacheDir());
		// All three folders are emptied so earlier tests' files do not change the size shown
		// below.
		empty(app.getExternalFilesDir(null));
		try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "cached"))) {
			// 2048 bytes show as 2.00KB, i.e. 2048 / 1024 with two decimals.
			out.write(new byte[2048]);
		}
		PersonBackpackActivity.instace = null; // the zone opened from a picture, not from the backpack
		Activity zone = Robolectric.buildActivity(PersonZoneActivity.class).setup().get();
		zone.findViewById(R.id.btn_set).performClick();
		PersonSetActivity set = TestSupport.next();
		assertEquals("2.00KB", text(set, R.id.person_set_cache));
		set.findViewById(R.id.person_set_cache_action).performClick();
		// After clearing, the size shows as 0B, with no decimals.
		assertEquals("0B", text(set, R.id.person_set_cache));

		set.findViewById(R.id.person_set_release_actioin).performClick();
		ZherSetReleaseActivity page = TestSupport.next();
		// Each settings entry opens the same page activity with a different bundled asset.
		assertEquals("file:///android_asset/intrudece.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		set.findViewById(R.id.person_set_zher_info_action).performClick();
		page = TestSupport.next();
		assertEquals("file:///android_asset/aboutzher.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		set.findViewById(R.id.person_set_exit).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming logs out; idle runs the posted work so the zone screen is already finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(zone.isFinishing());
		Intent home = TestSupport.nextStarted(1000);
		// The exit travels as an activity start flagged APP_EXIT, launched by hand so it can route
		// to login.
		assertTrue(home.getBooleanExtra("APP_EXIT", false));
		TestSupport.launch(home);
		assertEquals(LoginActivity.class.getName(), started());
		assertFalse(AppContext.getAppContext().isLogin());

		// Logged out now, so even with the guide seen SplashActivity goes to login rather than
		// auto-login.
		notFirstRun();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), started());
	}
}
