/*
 * Sends JSON bodies by HTTP POST to paths under the configured server address. Upload and
 * custom-event calls block the calling thread and report success only for a reply whose replycode
 * is "00"; online, motion and update calls run the same post on an AsyncTask and hand the raw
 * reply to a callback. Both kinds check connectivity and a non-empty server address first.
 */
package cn.welravia.android.usragent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import cn.welravia.android.usragent.UsrAgentInfo;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts JSON reports to the report server, whose address is the host app's meta-data
 * APP_SERVER_URL. A reply whose replycode is "00" means success.
 */
public final class ServerRequest {

	/**
	 * 应答回调，在主线程执行；result 为应答内容，发送失败时为 null
	 */
	public interface ResponseCallBack {
		void excute(String result);
	}

	private Context context;

	public ServerRequest(Context context) {
		this.context = context;
	}

	/** 上传用户行为，阻塞直到应答 **/
	public boolean upload(String data) {
		// Short-circuits: with no network or no server address no request is made and the result
		// is false, the same as for a failed post or a reply that is not "00".
		return canSend() && isReplyOk(post("/upload", data));
	}

	/** 上传自定义事件，阻塞直到应答 **/
	public boolean sendCustomEvents(String data) {
		return canSend() && isReplyOk(post("/custom", data));
	}

	/** 在线报告 **/
	public boolean postRequest(String data, ResponseCallBack callBack) {
		return postInBackground("/online", data, callBack);
	}

	/** 亮屏时段报告 **/
	public boolean postMotionRequest(String data, ResponseCallBack callBack) {
		return postInBackground("/motion", data, callBack);
	}

	/** 版本检查 **/
	public boolean checkUpdate(String data, ResponseCallBack callBack) {
		return postInBackground("/update", data, callBack);
	}

	/**
	 * Returns false, and never calls back, when the request cannot be sent: no active network or
	 * no server address.
	 */
	private boolean postInBackground(final String path, final String data, final ResponseCallBack callBack) {
		if (!canSend()) {
			return false;
		}
		// The post runs on a worker thread and excute runs on the main thread afterwards, with
		// null when post failed, so a caller can get true here and still receive a null result
		// later.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return post(path, data);
			}

			@Override
			protected void onPostExecute(String result) {
				callBack.excute(result);
			}
		}.execute();
		return true;
	}

	private boolean canSend() {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conn.getActiveNetworkInfo();
		// An empty server address counts as not sendable.
		return network != null && network.isConnected() && !UsrAgentInfo.getServerUrl(context).equals("");
	}

	/**
	 * Returns the reply body, or null when the request failed.
	 */
	private String post(String path, String data) {
		try {
			HttpPost request = new HttpPost(UsrAgentInfo.getServerUrl(context) + path);
			request.setEntity(new StringEntity(data, ContentType.APPLICATION_JSON));
			HttpParams params = new BasicHttpParams();
			// Connecting and each wait for data are limited to 10 seconds.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			HttpResponse response = new DefaultHttpClient(params).execute(request);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			LogUtil.error("ServerRequest", path + ":" + e.toString());
		}
		return null;
	}

	private static boolean isReplyOk(String reply) {
		try {
			// A body that is not JSON or has no replycode throws JSONException, which is caught
			// below as false.
			return reply != null && "00".equals(new JSONObject(reply).getString("replycode"));
		} catch (Exception e) {
			return false;
		}
	}
}
