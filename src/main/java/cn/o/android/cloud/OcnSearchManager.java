/*
 * Sends coordinate-lookup requests to a web service on a dedicated background thread and passes
 * each result to a caller-supplied listener. The constructor starts a thread that prepares a
 * Looper and publishes a ResponseHandler in workerHandler. The public search methods pack the
 * search info and the listener into a Bundle and post a message whose what field is the request
 * id. On the worker thread the handler dispatches by that id to a URL builder, fetchResponse makes
 * the blocking network call and wraps the outcome in a ServerResponse, and the listener is invoked
 * on that worker thread.
 */
package cn.o.android.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.o.android.cloud.searchcondition.ISearchInfo;
import cn.o.android.cloud.searchcondition.OcnXYSearchInfo;
import cn.o.android.io.NetworkManager;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;

public class OcnSearchManager {

	private static final Object LOCK = new Object();

	private static OcnSearchManager instance = new OcnSearchManager();

	/**
	 * Written by the worker thread once its Looper exists; volatile so that the polling loop in
	 * sendMessage sees the write from the other thread.
	 */
	private static volatile Handler workerHandler = null;

	private static String baseUrl = "http://api.example";

	/**
	 * In the format, %1$s is longitude and %2$s is latitude, filled from the search info's getLng
	 * and getLat.
	 */
	private static final String XY_URL_FORMAT = baseUrl
			+ "/getxy.shtml?lng=%1$s&lat=%2$s";
	private static final String BAIDU_XY_URL_FORMAT = baseUrl
			+ "/getxyBaidu.shtml?lngb=%1$s&latb=%2$s";

	public static OcnSearchManager getInstance() {
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new OcnSearchManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Each construction spawns its own worker thread; the handler is created inside run so that it
	 * binds to that thread's Looper rather than the caller's.
	 */
	private OcnSearchManager() {
		new Thread(new Runnable() {

			public void run() {
				Looper.prepare();
				workerHandler = new ResponseHandler();
				Looper.loop();
			}
		}).start();
	}


	/**
	 * 根据经纬度坐标查询
	 * 
	 * @param xySearchInfo
	 * @param ocnSearchListener
	 */
	public void searchOcnXY(OcnXYSearchInfo xySearchInfo,
			IOcnSearchListener ocnSearchListener) {
		// request id 17: lookup by coordinates
		postSearch(17, xySearchInfo, ocnSearchListener);
	}

	/**
	 * Request ids 17 and 18 both expect an OcnXYSearchInfo; any other ISearchInfo type fails this
	 * cast on the worker thread.
	 */
	private static ServerResponse requestXY(int reqId,
			ISearchInfo searchInfo) {
		OcnXYSearchInfo xySearchInfo = (OcnXYSearchInfo) searchInfo;
		String url = String.format(XY_URL_FORMAT, xySearchInfo.getLng(), xySearchInfo.getLat());
		return fetchResponse(reqId, url, null, xySearchInfo);
	}

	/**
	 * 
	 * 根据百度坐标系的经纬度坐标查询
	 * 
	 * @param xySearchInfo
	 * @param ocnSearchListener
	 */
	public void searchOcnXYFromBaiduXY(OcnXYSearchInfo xySearchInfo,
			IOcnSearchListener ocnSearchListener) {
		// request id 18: lookup by Baidu coordinates
		postSearch(18, xySearchInfo, ocnSearchListener);
	}

	private static ServerResponse requestXYFromBaidu(int reqId,
			ISearchInfo searchInfo) {
		OcnXYSearchInfo xySearchInfo = (OcnXYSearchInfo) searchInfo;
		String url = String.format(BAIDU_XY_URL_FORMAT, xySearchInfo.getLng(), xySearchInfo.getLat());
		return fetchResponse(reqId, url, null, xySearchInfo);
	}


	/**
	 * Blocks on the network. Returns null when loading throws IOException; decodeByteArray also
	 * yields null for bytes it cannot decode.
	 */
	public static Bitmap loadImageFromUrl(String url) {
		try {
			byte[] data = NetworkManager.loadData(url);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Polls in 200 ms steps until the worker has published its handler, so the first search after
	 * construction can briefly block the calling thread.
	 */
	private void sendMessage(int reqId, Bundle bundle) {
		// wait until the worker thread has created its handler
		while (workerHandler == null) {
			SystemClock.sleep(200);
		}
		Message msg = workerHandler.obtainMessage(reqId);
		if (bundle != null) {
			msg.setData(bundle);
		}
		workerHandler.sendMessage(msg);
	}

	/**
	 * A non-blank reply other than the exact strings "none" or "Error" becomes a success carrying
	 * the raw text. Those two strings give a failure with error id 22. A null or whitespace-only
	 * reply gives a failure whose error id is 0.
	 */
	private static ServerResponse fetchResponse(int reqId, String url,
			List<NameValuePair> postData, Object userData) {
		String res = NetworkManager.sendReq(url, false, postData, null);
		if (res != null && !res.trim().equals("")) {
			if (res.equals("none") || res.equals("Error")) {
				// error id 22: no data
				return new ServerResponse(false, reqId,
						22, userData);
			} else {
				return new ServerResponse(true, reqId, res, userData);
			}
		}
		return new ServerResponse(false, reqId, userData);
	}

	/**
	 * The searchInfo is used only by the two known ids. Any other id yields a default
	 * ServerResponse: not successful, reqId -1, errorMsgId Integer.MAX_VALUE.
	 */
	private static ServerResponse dispatchRequest(int reqId,
			ISearchInfo searchInfo) {
		switch (reqId) {
		case 17:
			return requestXY(reqId, searchInfo);
		case 18:
			return requestXYFromBaidu(reqId, searchInfo);
		default:
			return new ServerResponse();
		}
	}

	/**
	 * The network call and the listener callback both run on the worker thread, so listeners that
	 * update views have to post back to the main thread themselves.
	 */
	class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				int reqId = msg.what;
				Bundle bundle = msg.getData();
				ServerResponse response = dispatchRequest(reqId, (ISearchInfo)(bundle.getSerializable("searchInfo")));
				IOcnSearchListener ocnSearchListener = (IOcnSearchListener) bundle
						.getSerializable("listener");
				if (ocnSearchListener != null) {
					ocnSearchListener.handleResponse(response);
				}
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Both values are stored with putSerializable, so the search info and the listener need to be
	 * Serializable.
	 */
	private void postSearch(int reqId, ISearchInfo searchInfo,
			IOcnSearchListener ocnSearchListener) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("searchInfo", searchInfo);
		bundle.putSerializable("listener", ocnSearchListener);
		sendMessage(reqId, bundle);
	}

}
