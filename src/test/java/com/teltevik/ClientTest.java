package com.teltevik;

import static org.junit.Assert.assertEquals;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Client.post through the xUtils replacement to the API replacement, read as the app's callers read it. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {

	@BeforeClass
	public static void startServer() {
		TestSupport.startServer();
	}

	@AfterClass
	public static void stopServer() {
		TestSupport.server.stop();
	}

	private JSONObject post(String url, String body) throws Exception {
		TestSupport.device();
		final String[] result = new String[1];
		String params = Client.getJsonObject(RuntimeEnvironment.getApplication(), null, null, new JSONObject(body)).toString();
		Client.post(RuntimeEnvironment.getApplication(), url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				result[0] = responseInfo.result;
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				result[0] = "{\"Code\":\"failure\",\"Data\":\"" + msg + "\"}";
			}
		});
		TestSupport.waitFor(() -> result[0] != null);
		return new JSONObject(result[0]);
	}

	@Test
	public void logInChecksThePasswordAndAutoLoginOnlyTheLatestToken() throws Exception {
		String firstToken = TestSupport.register("lin@example.com", "小林", "secret1");

		JSONObject wrong = post(Constants.LOGIN_CUSTOMER, "{\"customerCode\":\"lin@example.com\",\"password\":\"nope\"}");
		assertEquals("-1", wrong.getString("Code"));

		JSONObject right = post(Constants.LOGIN_CUSTOMER, "{\"customerCode\":\"lin@example.com\",\"password\":\"secret1\"}");
		assertEquals("0", right.getString("Code"));
		assertEquals("小林", right.getJSONObject("Data").getString("customerName"));

		JSONObject stale = post(Constants.AUTO_LOGIN_CUSTOMER, "{\"customerCode\":\"lin@example.com\",\"token\":\"" + firstToken + "\"}");
		assertEquals("-1", stale.getString("Code"));
		String token = right.getJSONObject("Data").getString("loginToken");
		JSONObject auto = post(Constants.AUTO_LOGIN_CUSTOMER, "{\"customerCode\":\"lin@example.com\",\"token\":\"" + token + "\"}");
		assertEquals("0", auto.getString("Code"));
	}
}
