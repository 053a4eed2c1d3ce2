/*
 * Keeps per-app settings and storage paths in a single shared instance. On first creation it
 * chooses the external or internal cache and files folders and makes sure both exist. Search
 * history is a plain text file of at most MAX_HISTORY_LINE entries. Key/value settings live in a
 * Properties file. Every getter and setter reloads that file from disk, and every setter writes
 * the whole file back, so no settings are cached in memory between calls.
 */
package com.teltevik;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.teltevik.common.FileUtils;
import com.teltevik.common.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 应用程序配置类：用于保存用户相关信息及设置
 * 
 */
public class AppConfig {

	private Context mContext;
	/**
	 * Created by the first getAppConfig call and reused afterwards.
	 */
	private static AppConfig appConfig;
	
	private String defaultCacheFolder;
	public String getDefaultCacheFolder() {
		return defaultCacheFolder;
	}

	public String getDefaultFileFolder() {
		return defaultFileFolder;
	}

	private String defaultFileFolder;
	private static final int MAX_HISTORY_LINE = 20;
	private static final String SEARCH_FILE = "search.txt";
	private static final String APP_CONFIG = "config";

	private AppConfig(Context context) {
		mContext = context;
		
		// External cache and files folders are used when media is mounted or storage is built in;
		// otherwise the app's internal folders are used.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) { 
			defaultCacheFolder = mContext.getExternalCacheDir().getAbsolutePath();
			defaultFileFolder = mContext.getExternalFilesDir(null).getAbsolutePath();
		} else {
			defaultCacheFolder = mContext.getCacheDir().getAbsolutePath();
			defaultFileFolder = mContext.getFilesDir().getAbsolutePath();
		}
		
		//创建目录
		if(!FileUtils.isFolderExist(defaultCacheFolder)) {
			FileUtils.makeDirs(defaultCacheFolder);
		}
		if(!FileUtils.isFolderExist(defaultFileFolder)) {
			FileUtils.makeDirs(defaultFileFolder);
		}
	}

	/**
	 * 单例模式
	 * @param context
	 * @return
	 */
	public static AppConfig getAppConfig(Context context){
		// Only the first caller's context is kept; contexts passed on later calls are ignored.
		if(appConfig == null){
			appConfig = new AppConfig(context);
		}
		return appConfig;
	}

	/**
	 * 获取SharedPreferences对象
	 * @param context
	 * @return
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Reads each line of the history file into the list in file order. A missing or unreadable
	 * file gives an empty or partial list, because errors are only printed.
	 */
	public List<String> loadSearchHistory() {
		List<String> result = new ArrayList<String>();
		BufferedReader reader = null;
		String line = null;

		try {
			File dir = mContext.getDir(SEARCH_FILE, Context.MODE_PRIVATE);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(dir.getPath() + File.separator + SEARCH_FILE), "UTF-8"));

			while ((line = reader.readLine()) != null) {
				result.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// If opening failed, reader is still null, so close throws and the empty catch
				// absorbs it.
				reader.close();
			} catch (Exception e) {
			}
		}

		return result;
	}

	public void saveSearchHistory(List<String> history) {
		BufferedWriter writer = null;
		int pos = 0;
		int count = 0;

		try {
			File dir = mContext.getDir(SEARCH_FILE, Context.MODE_PRIVATE);
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dir.getPath() + File.separator + SEARCH_FILE), "UTF-8"));

			// Walks the list backwards from its last element and writes at most 20 entries. For
			// [a, b, c] the file holds c, b, a, and a later load returns them in that order,
			// newest first.
			pos = history.size() - 1;

			while (pos >= 0 && count < MAX_HISTORY_LINE) {
				// Each entry goes through StringUtils.trimToEmpty and ends with a carriage return,
				// which readLine treats as a line end.
				writer.write(StringUtils.trimToEmpty(history.get(pos)) + "\r");
				pos--;
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				writer.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 读取配置文件
	 * @return
	 */
	public Properties loadProperties(){
		// Any failure, including a file that does not exist yet, leaves props empty, and the empty
		// object is still returned.
		FileInputStream fis = null;
		Properties props = new Properties();
		try{
			File dir = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			fis = new FileInputStream(dir.getPath() + File.separator + APP_CONFIG);
			props.load(fis);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try {fis.close();} catch (Exception e) {}
		}
		return props;
	}

	/**
	 * 保存配置文件
	 * @param p
	 */
	private void saveProperties(Properties p) {
		FileOutputStream fos = null;
		try{
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			// Uses the same folder and file name that loadProperties reads, and rewrites the file
			// with no header comment.
			File conf = new File(dirConf, APP_CONFIG);
			fos = new FileOutputStream(conf);

			p.store(fos, null);
			fos.flush();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{fos.close();}catch(Exception e){}
		}
	}
	
	/**
	 * 获取配置值
	 * @param key
	 * @return
	 */
	public String getProperty(String key) {
		String ret = null;
		Properties props = loadProperties();
		
		if (props != null){
			ret = props.getProperty(key);
		}
		
		return ret;
	}

	/**
	 * 设置配置值
	 * @param ps
	 */
	public void setProperty(Properties ps){
		// Loads the current file, lays the given entries over it, then writes everything back.
		Properties props = loadProperties();
		props.putAll(ps);
		saveProperties(props);
	}
	
	/**
	 * 设置配置值
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, String value) {
		Properties props = loadProperties();
		props.setProperty(key, value);
		saveProperties(props);
	}

	/**
	 * 删除配置值
	 * @param key
	 */
	public void removeProperties(String...key) {
		// The file is rewritten even when no keys are passed.
		Properties props = loadProperties();
		for(String value : key)
			props.remove(value);
		saveProperties(props);
	}
}
