/*
 * Sends the app's HTTP requests through one shared xUtils client and builds the standard request
 * JSON. Each sender first checks connectivity; when offline it shows a long toast and stops.
 * Otherwise it re-applies the shared client settings and hands the request over, and results
 * arrive through the caller's RequestCallBack. post wraps a prepared string as one form field, and
 * form sends params the caller built. The upload methods build multipart forms holding a file plus
 * customerCode and token, and download writes into the app's download folder. getJsonObject builds
 * the head/body JSON object.
 */
package com.teltevik;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.teltevik.common.NetworkReachabilityUtil;
import com.teltevik.common.StringUtils;
import com.teltevik.common.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Client {
	private static final String TAG = "Client";
	
	/**
	 * Shared by every request, with a timeout of 5 × 60 × 1000 = 300000 ms.
	 */
	private static HttpUtils http = new HttpUtils(5 * 60 * 1000); //默认网络超时时间:5分钟
	public static final int DEFAULT_PAGE_SIZE = 10;	//默认每次刷新数据条数:10条
	
	
	/**
	 * Chooses the picType code that uploadFile sends.
	 */
	public enum ImageType {
		IMAGE_HEAD,
		IMAGE_GATHER,
		IMAGE_IMAGE;
	}
	
	
	private Client() {
		// do not instantiate this class
	}
	
	/**
	 * 
	 * @param url
	 * @param params
	 * @param callBack 响应回调类
	 * @return 
	 */
	public static HttpHandler<String> post(Context context, String url, String params, RequestCallBack<String> callBack) {
		// When offline nothing is sent and post returns null, so callers must handle a null
		// handler.
		if(!NetworkReachabilityUtil.isNetworkConnected(context)) {
			ToastUtils.ToastLong(context, context.getResources().getString(R.string.error_networks_unreach));
			return null;
		}
		
		Log.i(TAG, "接口地址----------->>>" + url);
		RequestParams pa = new RequestParams();
		// The whole params string travels as a single body field named params.
		pa.addBodyParameter("params", params);
		
		Log.i(TAG, "params---------->>>" + pa.toString());
		
		pa.addHeader("Accept", "*/*");
		
		// These calls change the shared static client, so each sender re-applies the same retry
		// count, pool size and charset, and they hold for all requests.
		http.configRequestRetryCount(1);
		http.configRequestThreadPoolSize(3);
		http.configResponseTextCharset("utf-8");
		
		return http.send(HttpRequest.HttpMethod.POST, url, pa, callBack);
	}
	
	/**
	 * 
	 * @param context
	 * @param url
	 * @param apkfile 下载文件的名称
	 * @param callback 响应回调类
	 */
	public static void download(Context context, String url, String apkfile, RequestCallBack<File> callback) {
		if(!NetworkReachabilityUtil.isNetworkConnected(context)) {
			ToastUtils.ToastLong(context, context.getResources().getString(R.string.error_networks_unreach));
			return;
		}
		
		http.configRequestRetryCount(1);
		http.configRequestThreadPoolSize(3);
		http.configResponseTextCharset("utf-8");
		
		AppContext apc = AppContext.getAppContext();
		// Target path is the app's default download folder joined with the given file name.
		http.download(url, new File(apc.getDefaultDownloadFolder(), apkfile).getAbsolutePath(), callback);
	}
	
	/**
	 * 
	 * @param context
	 * @param url
	 * @param params
	 * @param callBack 响应回调类
	 */
	public static void form(Context context, String url, RequestParams params, RequestCallBack<String> callBack) {
		if(!NetworkReachabilityUtil.isNetworkConnected(context)) {
			ToastUtils.ToastLong(context, context.getResources().getString(R.string.error_networks_unreach));
			return;
		}
		
		Log.i(TAG, "url------------>>>" + url+"/"+params.toString());
		// The header is added to the caller's own params object, which is changed in place.
		params.addHeader("Accept", "*/*");
		
		http.configRequestRetryCount(1);
		http.configRequestThreadPoolSize(3);
		http.configResponseTextCharset("utf-8");
		
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}
	
	/**
	 * 上传文件
	 * @param context
	 * @param file 文件
	 * @param customerCode 客户号
	 * @param token 验证码
	 * @param callBack 响应回调类
	 */
	public static void uploadFile(Context context, ImageType imageType, File file, String customerCode, String token, RequestCallBack<String> callBack) {
		if(!NetworkReachabilityUtil.isNetworkConnected(context)) {
			ToastUtils.ToastLong(context, context.getResources().getString(R.string.error_networks_unreach));
			return;
		}
		
		RequestParams pms = new RequestParams();
		pms.addBodyParameter("file", file);
		// IMAGE_HEAD sends H and IMAGE_GATHER sends A; anything else, which here means
		// IMAGE_IMAGE, sends N.
		switch (imageType) {
		case IMAGE_HEAD:
			pms.addBodyParameter("picType", "H"); // 个人头像
			break;
		case IMAGE_GATHER:
			pms.addBodyParameter("picType", "A"); //活动照片
			break;
		default:
			pms.addBodyParameter("picType", "N");
			break;
		}
		
		pms.addBodyParameter("customerCode", customerCode);
		pms.addBodyParameter("token", token);
		pms.addHeader("Accept", "*/*");
		
		http.configRequestRetryCount(1);
		http.configRequestThreadPoolSize(3);
		http.configResponseTextCharset("utf-8");
		String url = "http://203.0.113.10:8080/zher-web-api/picture/uploadFile.do";
		Log.i(TAG, "接口地址----------->>>" + url);
		http.send(HttpRequest.HttpMethod.POST, url, pms, callBack);
	}
	
	/**
	 * 上传用户头像
	 * @param context
	 * @param file 头像文件
	 * @param customerCode 客户号
	 * @param token 验证码
	 * @param callBack 响应回调类
	 */
	public static void uploadHeadPicFile(Context context, ImageType imageType, File file, String customerCode, String token, RequestCallBack<String> callBack) {
		if(!NetworkReachabilityUtil.isNetworkConnected(context)) {
			ToastUtils.ToastLong(context, context.getResources().getString(R.string.error_networks_unreach));
			return;
		}
		
		// Same multipart fields as uploadFile without picType, sent to the head picture endpoint.
		RequestParams pms = new RequestParams();
		pms.addBodyParameter("file", file);
		pms.addBodyParameter("customerCode", customerCode);
		pms.addBodyParameter("token", token);
	
		pms.addHeader("Accept", "*/*");
		
		http.configRequestRetryCount(1);
		http.configRequestThreadPoolSize(3);
		http.configResponseTextCharset("utf-8");
		String url = "http://203.0.113.10:8080/zher-web-api/customer/updateCustomerHeadPic.do";
		Log.i(TAG, "接口地址----------->>>" + url);
		http.send(HttpRequest.HttpMethod.POST, url, pms, callBack);
	}
	
	/**
	 * 上传活动照片
	 * @param context
	 * @param file 活动照片
	 * @param customerCode 客户号
	 * @param token 验证码
	 * @param callBack 响应回调类
	 */
	public static void uploadAggregatePicFile(Context context, String aggregateCode,  File file, String customerCode, String token, RequestCallBack<String> callBack) {
		if(!NetworkReachabilityUtil.isNetworkConnected(context)) {
			ToastUtils.ToastLong(context, context.getResources().getString(R.string.error_networks_unreach));
			return;
		}
		RequestParams pms = new RequestParams();
		pms.addBodyParameter("file", file);
		pms.addBodyParameter("customerCode", customerCode);
		// Same fields as the head upload, plus aggregateCode.
		pms.addBodyParameter("aggregateCode", aggregateCode);
		pms.addBodyParameter("token", token);
		
		pms.addHeader("Accept", "*/*");
		
		http.configRequestRetryCount(1);
		http.configRequestThreadPoolSize(3);
		http.configResponseTextCharset("utf-8");
		
		String url = "http://203.0.113.10:8080/zher-web-api/aggregates/updateAggregate.do";
		Log.i(TAG, "接口地址----------->>>" + url);
		http.send(HttpRequest.HttpMethod.POST, url, pms, callBack);
	}
	
	/**
	 * 组装可变的Json
	 * @param customerCode 客户号
	 * @param token 验证码
	 * @param body 可变Json
	 * @return JSONObjet
	 */
	public static JSONObject getJsonObject(Context context, String customerCode, String token, JSONObject body) {
		// The result is {head, body}. head holds identity, device and version fields, and body is
		// the caller's object placed as given.
		JSONObject json = new JSONObject();
		JSONObject head = new JSONObject();
		
		try {
			/** 请求头部-begin**/
			head.put("customerCode", StringUtils.trimToEmpty(customerCode));
			head.put("token", StringUtils.trimToEmpty(token));
			head.put("deviceType", "Android");
			
			String androidId = null;
			String tmDevice = null;
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Without phone permission getDeviceId throws SecurityException. Catching it leaves
			// tmDevice null and the header is still built.
			try {
				tmDevice = tm.getDeviceId();
			} catch (SecurityException e) {
				e.printStackTrace(); // 无电话权限时没有设备号
			}
	
			androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
	
			// The high 64 bits are the androidId hash, sign-extended from int, and the low 64 bits
			// are the tmDevice hash shifted into the upper half. Objects.hashCode(null) is 0, so
			// with no device id the UUID ends in 0000-000000000000. An androidId hash of 1 gives
			// the prefix 00000000-0000-0001.
			String deviceId = new UUID(Objects.hashCode(androidId), (long) Objects.hashCode(tmDevice) << 32).toString();
	
			head.put("deviceId", deviceId);
			head.put("systemVersion", Build.VERSION.RELEASE);

			PackageManager manager = context.getPackageManager();
			// Flag 0 requests basic package info, and its versionName becomes appVersion.
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			head.put("appVersion", info.versionName);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			// Formatted in the device's default time zone.
			head.put("requesttime", sdf.format(new Date()));
			/** 请求头部-end**/
			
			json.put("head", head);
			json.put("body", body);
			
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Reached only when building the head failed, so callers receive null.
		return null;
	}
}
