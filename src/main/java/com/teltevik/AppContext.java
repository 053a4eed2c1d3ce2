/*
 * Keeps a static reference to the running application, set in onCreate, so other code can reach it
 * through getAppContext(). Configuration and folder lookups are forwarded to an AppConfig built in
 * onCreate. Login state is a User object written with Java object streams to a private app file.
 * getLoginInfo reads it back, isLogin treats a non-blank customer code as logged in, and saving
 * null deletes the file. Until the platform has run onCreate, getAppContext() returns null and the
 * appConfig-based methods cannot work.
 */
package com.teltevik;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.teltevik.common.FileUtils;
import com.teltevik.common.StringUtils;
import com.teltevik.domain.User;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 全局应用程序类：用于保存和调用全局应用配置及访问网络数据
 */
public class AppContext extends Application {
	private static final String LOGIN_INFO = "LoginInfo";

	private static AppContext appContext;
	private AppConfig appConfig;

	public static AppContext getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		appConfig = AppConfig.getAppConfig(this);
		Fresco.initialize(this);
	}

	public SharedPreferences getSharedPreferences(Context context) {
		return AppConfig.getSharedPreferences(context);
	}

	public String getDefaultCacheFolder() {
		return appConfig.getDefaultCacheFolder();
	}

	public String getDefaultFileFolder() {
		return appConfig.getDefaultFileFolder();
	}

	public String getDefaultDownloadFolder() {
		return folder("download");
	}

	public String getDefaultFilterFolder() {
		return folder("filter");
	}

	public String getDefaultGifLabelFolder() {
		return folder("giflabel");
	}

	private String folder(String name) {
		String path = new File(getDefaultFileFolder(), name).getAbsolutePath();
		if (!FileUtils.isFolderExist(path)) {
			FileUtils.makeDirs(path);
		}
		return path;
	}

	public String getProperty(String key) {
		return appConfig.getProperty(key);
	}

	public void setProperty(String key, String value) {
		appConfig.setProperty(key, value);
	}

	/**
	 * 用户是否登录
	 */
	public boolean isLogin() {
		// A missing file, or a null or whitespace-only customer code, all count as logged out,
		// because getLoginInfo never returns null.
		return StringUtils.trimToNull(getLoginInfo().getCustomerCode()) != null;
	}

	/**
	 * 获取登录信息，未登录时返回空用户
	 */
	public User getLoginInfo() {
		User user = (User) readObject(LOGIN_INFO);
		return user != null ? user : new User();
	}

	public void saveLoginInfo(User user) {
		saveObject(user, LOGIN_INFO);
	}

	public void cleanLoginInfo() {
		saveObject(null, LOGIN_INFO);
	}

	/**
	 * 保存对象，对象为null时删除
	 */
	public boolean saveObject(Serializable ser, String file) {
		if (ser == null) {
			return deleteFile(file);
		}
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(openFileOutput(file, MODE_PRIVATE));
			oos.writeObject(ser);
			oos.flush();
			return true;
		} catch (Exception e) {
			// Any failure, including a field that cannot be serialized, returns false instead of
			// throwing.
			e.printStackTrace();
			return false;
		} finally {
			try {oos.close();} catch (Exception e) {}
		}
	}

	/**
	 * 读取对象，不存在时返回null
	 */
	public Serializable readObject(String file) {
		// Checked up front so a missing file quietly returns null. A corrupt or incompatible file
		// also yields null, but only after the catch logs its stack trace.
		if (!getFileStreamPath(file).exists()) {
			return null;
		}
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(openFileInput(file));
			return (Serializable) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {ois.close();} catch (Exception e) {}
		}
	}
}
