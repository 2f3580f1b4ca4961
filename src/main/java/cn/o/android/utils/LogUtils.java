/*
 * Static wrapper that passes debug messages on to android.util.Log.d unchanged.
 */
package cn.o.android.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
