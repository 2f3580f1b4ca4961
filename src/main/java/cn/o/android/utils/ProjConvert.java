package cn.o.android.utils;

import android.graphics.Matrix;

import cn.o.android.cloud.IOcnSearchListener;
import cn.o.android.cloud.OcnSearchManager;
import cn.o.android.cloud.ServerResponse;
import cn.o.android.cloud.searchcondition.OcnXYSearchInfo;
import cn.o.android.map.geometry.OPoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类,提供各种坐标系的点的转换算法.
 * 
 */
public class ProjConvert {

	/**
	 * 英大坐标转化为像素点.
	 * 
	 * 其公式为 :
	 * 
	 * (英大x - 0x100000) / 2 ^ (尺度级 - 1) = 像素x, (英大y - 0x100000) / 2 ^ (尺度级 -
	 * 1) = 像素y.
	 * 
	 * @param ocnPt
	 *            英大坐标.
	 * @param olevel
	 *            尺度级.
	 * @return 像素坐标点.
	 */
	public static OPoint ocnPtToPixelsPt(OPoint ocnPt, int olevel) {
		// 英大坐标原点像素坐标.
		final int ORIGIN_COORD = 0x100000;
		// The cast drops the fraction before the origin is removed. For example, x = 0x100000 + 8
		// at level 3 gives 8 >> 2 = 2.
		int pX = (int) ocnPt.getX() - ORIGIN_COORD;
		int pY = (int) ocnPt.getY() - ORIGIN_COORD;

		// 尺度级为 1 时英大和像素点为 1 对 1, 每增加一级以2为等比例倍数缩小.
		pX >>= (olevel - 1);
		// Arithmetic shift floors negative offsets rather than truncating, so -3 at level 2 gives
		// -2. Level should be at least 1; Java uses only the low 5 bits of the shift count.
		pY >>= (olevel - 1);

		return new OPoint(pX, pY);
	}

	/**
	 * 像素转为英大坐标.
	 * 
	 * 与英大转像素的公式相反, 其公式为 :
	 * 
	 * 像素x * 2 ^ (尺度级 - 1) + 0x100000 = 英大X, 像素y * 2 ^ (尺度级 - 1) +
	 * 0x100000 = 英大Y.
	 * 
	 * @param pixelsPt
	 *            像素坐标.
	 * @param olevel
	 *            尺度级.
	 * @return 英大坐标点.
	 */
	public static OPoint pixlesPtToOcnPt(OPoint pixelsPt, int olevel) {
		// 英大坐标原点像素坐标.
		final int ORIGIN_COORD = 0x100000;

		int pX = (int) pixelsPt.getX();
		int pY = (int) pixelsPt.getY();

		int dolevel = olevel - 1;
		// Shifting back does not restore the low bits lost when converting the other way: an
		// offset of 7 at level 3 becomes 1, then 4. Large values wrap silently on int overflow.
		pX <<= dolevel;
		pY <<= dolevel;

		return new OPoint(pX + ORIGIN_COORD, pY + ORIGIN_COORD);
	}

	/**
	 * 像素转为投影坐标.
	 * 
	 * @param pixelsPt
	 *            像素点.
	 * @param pixelsUnit
	 *            每个像素米的比例.
	 * @param origin
	 *            原点.
	 * @param reuse
	 *            重用点.
	 * @return 转换后的点, reuse 不为空时即为 reuse.
	 */
	public static OPoint fromPixlesPt(OPoint pixelsPt, float pixelsUnit, OPoint origin, OPoint reuse) {
		// When reuse is given it is overwritten and returned, so callers must not rely on its old
		// value.
		OPoint set = reuse != null ? reuse : new OPoint();

		float x = origin.getX() + pixelsPt.getX() * pixelsUnit;
		float y = origin.getY() + pixelsPt.getY() * pixelsUnit;
		set.setX(x);
		set.setY(y);

		return set;
	}

	/**
	 * 投影坐标转为像素.
	 * 
	 * @param projPt
	 *            投影点.
	 * @param pixelsUnit
	 *            每个像素米的比例.
	 * @param origin
	 *            投影原点.
	 * @param reuse
	 *            重用点.
	 * @return 转换后的点, reuse 不为空时即为 reuse.
	 */
	public static OPoint toPixlesPt(OPoint projPt, float pixelsUnit, OPoint origin, OPoint reuse) {
		OPoint set = reuse != null ? reuse : new OPoint();

		// A pixelsUnit of zero gives Infinity or NaN, not an exception.
		float x = (projPt.getX() - origin.getX()) / pixelsUnit;
		float y = (projPt.getY() - origin.getY()) / pixelsUnit;
		set.setX(x);
		set.setY(y);

		return set;
	}

	/**
	 * 屏幕坐标转化为像素点.
	 * 
	 * 屏幕坐标先经矩阵变换, 再以屏幕中心对应像素中心进行平移.
	 * 
	 * @param scrPt
	 *            屏幕坐标.
	 * @param pixelsCenterPt
	 *            像素中心对应的像素点.
	 * @param matrix
	 *            平移放大矩阵.
	 * @param screenWidth
	 *            屏幕宽.
	 * @param screenHeight
	 *            屏幕高.
	 * @return 像素点.
	 */
	public static OPoint screenPtToPixelsPt(OPoint scrPt, OPoint pixelsCenterPt, Matrix matrix, int screenWidth,
			int screenHeight) {
		// 获取平移动量.
		float[] ret = new float[] { scrPt.getX(), scrPt.getY() };
		// A null matrix leaves the screen point unchanged.
		if (matrix != null)
			matrix.mapPoints(ret);
		// Odd screen sizes lose half a pixel in the integer division.
		int x = (int) pixelsCenterPt.getX() + (int) Math.floor(ret[0]) - screenWidth / 2;
		int y = (int) pixelsCenterPt.getY() + (int) Math.floor(ret[1]) - screenHeight / 2;
		return new OPoint(x, y);
	}

	/**
	 * 像素转化为屏幕坐标
	 * 
	 * @param pixelsPt
	 *            像素点.
	 * @param pixelsCenterPt
	 *            像素中心对应的像素点.
	 * @param matrix
	 *            平移放大矩阵.
	 * @param screenWidth
	 *            屏幕宽.
	 * @param screenHeight
	 *            屏幕高.
	 * @return 屏幕坐标.
	 */
	public static OPoint pixlesPtToScreenPt(OPoint pixelsPt, OPoint pixelsCenterPt, Matrix matrix, int screenWidth,
			int screenHeight) {
		// The matrix is applied here in the same direction as in screenPtToPixelsPt, after the
		// translation, so a round trip needs the inverted matrix.
		float x = (int) pixelsPt.getX() - (int) pixelsCenterPt.getX() + screenWidth / 2;
		float y = (int) pixelsPt.getY() - (int) pixelsCenterPt.getY() + screenHeight / 2;
		float[] ret = new float[] { x, y };
		if (matrix != null)
			matrix.mapPoints(ret);
		return new OPoint(ret[0], ret[1]);
	}

	/**
	 * gps转英大.
	 * 
	 * @param gpsPt
	 *            gps点坐标.
	 * @param ret
	 *            回调结果接口.
	 */
	public static void gpsToOcn(OPoint gpsPt, final IResult ret) {
		// The search info takes y before x.
		final OcnXYSearchInfo xySearchInfo = new OcnXYSearchInfo(String.valueOf(gpsPt.getY()),
				String.valueOf(gpsPt.getX()));
		OcnSearchManager.getInstance().searchOcnXY(xySearchInfo, new IOcnSearchListener() {
			@Override
			public void handleResponse(ServerResponse response) {
				OPoint ocnPt = null;
				try {
					// On a failed lookup ("none", "Error", no reply), malformed JSON or a missing x
					// or y key, the callback gets null.
					if (response.isSuccess()) {
						JSONObject mapData = new JSONObject(response.getResponseStr());
						ocnPt = new OPoint(mapData.getInt("x"), mapData.getInt("y"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (ret != null)
					ret.get(ocnPt);
			}
		});
	}

	/**
	 * 百度转英大的本地近似算法, 不精确.
	 * 
	 * @param bdPt
	 *            百度点.
	 * @return 英大点.
	 */
	public static OPoint baiduToOcn2(OPoint bdPt) {
		Matrix matrix = new Matrix();
		// 百度参考中心点.
		final double BAIDU_CENTER_X = 113.98037, BAIDU_CENTER_Y = 22.539246;
		final double OLEVEL_RATIO = 2.8452876;

		double gapBaiduX = bdPt.getX() - BAIDU_CENTER_X;
		double gapBaiduY = bdPt.getY() - BAIDU_CENTER_Y;

		// 拉伸矩阵.
		float rotateDegree = 45;
		matrix.postRotate(rotateDegree);
		// 0.7853982 is about pi/4, so the Y scale is about 0.7071.
		final double SIN_45 = Math.sin(0.7853982);
		// 压扁Y.
		matrix.postScale(1.0f, (float) SIN_45);

		// 缩放系数.
		float olevelResolution = (float) OLEVEL_RATIO;
		// The post calls compose in order: rotate first, then flatten Y, then scale uniformly.
		matrix.postScale(olevelResolution, olevelResolution);

		// 将相对百度中心的偏移线性换算后再经矩阵变换.
		float[] src = { (float) (645537.3 + gapBaiduX * 214293.74333333335),
				(float) (143025.36 + gapBaiduY * -232736.01333333334) };
		float[] dst = new float[2];
		matrix.mapPoints(dst, src);

		return new OPoint(dst[0], dst[1]);

	}

	/**
	 * 百度转英大.
	 * 
	 * @param bdPt
	 *            百度点.
	 * @param ret
	 *            回调结果接口.
	 */
	public static void baiduToOcn(OPoint bdPt, final IResult ret) {
		OcnXYSearchInfo xySearchInfo = new OcnXYSearchInfo(String.valueOf(bdPt.getY()), String.valueOf(bdPt.getX()));
		OcnSearchManager.getInstance().searchOcnXYFromBaiduXY(xySearchInfo, new IOcnSearchListener() {
			@Override
			public void handleResponse(ServerResponse response) {
				OPoint ocnPt = null;
				try {
					if (response.isSuccess()) {
						JSONObject mapData = new JSONObject(response.getResponseStr());
						ocnPt = new OPoint(mapData.getInt("x"), mapData.getInt("y"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (ret != null)
					ret.get(ocnPt);
			}
		});

	}

	/**
	 * 点转换后的结果接口.
	 * 
	 */
	public static interface IResult {
		/**
		 * 结果回调.
		 * 
		 * @param ocnPt
		 *            转换后的点, 转换失败时为null.
		 */
		public void get(OPoint ocnPt);
	}

}
