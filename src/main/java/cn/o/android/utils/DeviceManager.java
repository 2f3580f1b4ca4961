/*
 * Static helpers over Android's Environment that report the external storage root and its mount
 * state.
 */
package cn.o.android.utils;

import android.os.Environment;

/**
 * 设备存储信息
 */
public class DeviceManager {

	/** 外部存储的路径 */
	public static String getStoragePath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** 外部存储是否已挂载可用 */
	public static boolean storageUsable() {
		// Putting the constant first means a null state gives false; a read-only mount does not
		// count as mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
