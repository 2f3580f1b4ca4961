/*
 * Paints the map layers onto a translucent surface from its own looper thread, DrawThread, which
 * handles draw messages one at a time. A message whose what is -99 repaints one tile area through
 * drawTile. Any other what repaints the whole surface through drawLayers, which then moves the
 * popup children. Messages older than one second are dropped unless their args type is 100002. Map
 * state is read under mapView.lock.
 */
package cn.talrenor.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;

import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.popup.IPopupable;

/**
 * 图层绘制视图
 */
final class DrawSurfaceView extends SurfaceView implements Handler.Callback,
		SurfaceHolder.Callback, Runnable {

	private SurfaceHolder holder = null;
	private MapView mapView;
	/**
	 * Created in run() on DrawThread and null until that thread has prepared its looper, so
	 * posting and quitHandler need it to be set first.
	 */
	public Handler handler;
	
	public DrawSurfaceView(Context context, MapView mapView) {
		this(context, mapView, null, 0);
	}

	public DrawSurfaceView(Context context, MapView mapView,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.mapView = mapView;
		
		this.holder = this.getHolder();
		this.holder.setFormat(PixelFormat.TRANSLUCENT);
		// 增加SurefaceView的回调接口
		this.holder.addCallback(this);
		
		//启动绘制消息处理线程
		new Thread(this,"DrawThread").start();
	}

	/**
	 * Types -9998 and -9999 take the center, matrices, level and state from args. Other types
	 * snapshot them from mapView under its lock. Type -9997 forces the state to NONE, and on this
	 * path byMatrix stays null.
	 */
	private void drawLayers(int type,DrawArgs args) {

		// Taken before locking the canvas, so the frame budget below also counts the time spent
		// waiting for the lock.
		long time=AnimationUtils.currentAnimationTimeMillis();
		if (this.holder == null)
			return;
		
		Canvas canvas = this.holder.lockCanvas();
		
		if(canvas==null) return;
		
		MapOpConstant mapOperType=MapOpConstant.NONE;
		OPoint pixelCenter;
		Matrix fromMatrix;
		Matrix byMatrix=null;
		
		int mapLv=0;
		
		//需要绘制的图层
		Layer[] layers =this.mapView.getLayers();

		if (-9998 == type||-9999==type) {
			mapOperType = args.state;
			pixelCenter = args.pixelsCenter;
			fromMatrix = args.fromMatrix;
			byMatrix = args.byMatrix;
			mapLv=args.level;
			
		} else {
			
			synchronized (this.mapView.lock) {
				if (-9997 == type) {
					mapOperType = MapOpConstant.NONE;
				} else {
					mapOperType = this.mapView.getMapState();
				}
				pixelCenter = mapView.getPixelsCenter();
				fromMatrix = this.mapView.getMapTransformation();
				mapLv=mapView.getLevel();
			}
		}

		//当地图处于缩放状态且没有缩放矩阵时，不进行绘制
		if (mapOperType == MapOpConstant.ZOOM && byMatrix == null) {
			// The locked canvas must be posted even when nothing is drawn, or the surface stays
			// locked and later lockCanvas calls fail.
			this.holder.unlockCanvasAndPost(canvas);
			return;

		}

		// The grey fill clears the last frame, because every layer then draws over the full
		// canvas.
		canvas.drawColor(Color.rgb(0xA0, 0xA0, 0xA0));

		for (int i = 0; i < layers.length; i++) {

			layers[i].drawLayer(type,canvas, mapOperType, pixelCenter,mapLv, fromMatrix, byMatrix);
		}
		this.holder.unlockCanvasAndPost(canvas);

		// 需要调整矩阵
		Matrix popupMatrix = new Matrix(fromMatrix);
		// Popups must follow the same transform as the layers. During ZOOM, postConcat applies
		// byMatrix after fromMatrix.
		if (mapOperType == MapOpConstant.ZOOM) {
			popupMatrix.postConcat(byMatrix);
		}
		
		movePopups(pixelCenter, popupMatrix);
		long time2=AnimationUtils.currentAnimationTimeMillis();
		long sleepTime=(1000/25)-(time2-time);//期望绘制时间间隔调整为25帧/每秒
		
		// Example: a frame that took 15 ms gives a sleepTime of 40 - 15 = 25 ms. A frame of 40 ms
		// or more does not sleep at all.
		if(sleepTime>0){
			
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * 视图大小改变
	 * @see android.view.SurfaceView#onSizeChanged(int, int, int, int)
	 */
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The size is checked before mapView, and layers are only flagged here. Their caches are
		// rebuilt when they next draw.
		super.onSizeChanged(w, h, oldw, oldh);

		if (w <= 0 || h <= 0) {
			return;
		}
		
		if(this.mapView==null) return;
		
		// 重建所有图层缓存
        Layer[] layers = this.mapView.getLayers();
        for (int i = 0; i < layers.length; i++) {
            layers[i]._Dirty = true;
        }
            
	}

	/**
	 * 移动所有气泡
	 */
	private void movePopups(OPoint pixelsCenter, Matrix fromMatrix) {
		// Only children that implement IPopupable are moved. Other children keep their place.
		int childCount=this.mapView.getChildCount();
		for (int i=0;i<childCount;i++) {
			if(this.mapView.getChildAt(i) instanceof IPopupable){
				IPopupable popup=(IPopupable)this.mapView.getChildAt(i);
				popup.move(pixelsCenter, fromMatrix);
			}
		}
	}

	/** 重画瓦片 */
	private void drawTile(DrawArgs args) {

		// For a TiledLayer this redraws only the screen area of one tile. For other layers, bound
		// and destRect stay null.
		if (this.holder == null)
			return;
        
		OPoint pixelsCenter;
		Matrix fromMatrix;
		Rect bound=null;
		
		Rect destRect=null;
		
		// Center and matrix are snapshotted together under the lock, so one tile is drawn with a
		// consistent pair.
		synchronized (this.mapView.lock) {
			pixelsCenter = mapView.getPixelsCenter();
			fromMatrix = this.mapView.getMapTransformation();
		}

		Layer layer= args.layer;
		
		if(layer instanceof TiledLayer){
			TiledLayer tLayer=(TiledLayer)layer;
			
			int c = args.col;
			int r = args.row;
			
			float tileWidth = tLayer.getTileInfo().TileWidth;
			float tileHeight = tLayer.getTileInfo().TileHeight;
			
			// Example: tile width 256, col 3, center x 1000, view width 720 gives tileLeft = 768 -
			// 1000 + 360 = 128.
			int mapWidth = this.mapView.getWidth();
			int mapHeight = this.mapView.getHeight();

			//得到相对于屏幕坐标系左上角坐标
			int tileLeft = (int) (c * tileWidth) - (int) pixelsCenter.getX()+ mapWidth / 2;
			int tileTop = (int) (r * tileHeight) - (int) pixelsCenter.getY() + mapHeight / 2;
			
			//得到当前屏幕坐标系的矩形范围 与瓦片比较
			RectF visibleRect = new RectF(0, 0, mapWidth, mapHeight);
			
			//进行逆矩阵转换得到地图矩阵转换前的实际矩形
			if (fromMatrix != null) {
				Matrix beforeFrom = new Matrix();

				if (fromMatrix.invert(beforeFrom)) {
					beforeFrom.mapRect(visibleRect);
				}
			}

			// The tile is skipped when it lies fully outside the visible rect. A tile that touches
			// it on any side is still drawn.
			if ((tileLeft + tileWidth) < visibleRect.left || (tileTop + tileHeight) < visibleRect.top
					|| tileLeft > visibleRect.right || tileTop > visibleRect.bottom)

				return;

			//设置绘制区域
			bound = new Rect(tileLeft, tileTop, (tileLeft + (int) tileWidth), (tileTop
					+ (int) tileHeight));
			
			// The tile corners are taken through fromMatrix to screen space. Ceil on the right and
			// bottom edges keeps partial pixels inside the dirty rect.
			float[] dst={tileLeft,tileTop,tileLeft+tileWidth,tileTop+tileHeight};
			fromMatrix.mapPoints(dst);
			
			destRect=new Rect((int)dst[0],(int)dst[1],(int)Math.ceil(dst[2]),(int)Math.ceil(dst[3]));
		}

		// Only destRect is locked, so the rest of the surface keeps its last frame.
		Canvas canvas = this.holder.lockCanvas(destRect);

		if (canvas == null) {
			return;
			
		}

		Layer[] layers = this.mapView.getLayers();

		//从数值小的开始绘制
		for (int i = layer.getIndex(); i < layers.length; i++) {			
			// Layers with a lower index than the tile's layer are not drawn here. Each later layer
			// draws over the earlier ones in index order.
			layers[i].drawWithArgs(canvas,pixelsCenter, bound, fromMatrix,args.level,args.col,args.row);
			
		}
		this.holder.unlockCanvasAndPost(canvas);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
		// A zero size means there is nothing to draw yet. The layers are rebuilt and a full
		// refresh is requested only for a real size.
		if (width == 0 || height == 0)
			return;
		//重建所有图层缓存
		this.mapView.initAllLayers();
		// 100002 is the type that handleMessage exempts from its age check, so this refresh is
		// never dropped as stale.
		this.mapView.refresh(-99999, 100002);

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}
	
	/**
	 * After quit, Looper.loop() returns, run() ends and DrawThread finishes.
	 */
	void quitHandler(){
		
		this.handler.getLooper().quit();
		
	}

	@Override
	public void run() {
		
		// The looper must be prepared on this thread before the Handler is created, because the
		// Handler binds to the current thread's looper.
		Looper.prepare();
		handler=new Handler(this);
		Looper.loop();
	}

	@Override
	public boolean handleMessage(Message msg) {
		
		// Messages are discarded while the map is hidden or has no size.
		if(this.mapView.getVisibility()!=View.VISIBLE || this.mapView.getHeight()==0||this.mapView.getWidth()==0)
			return false;
		Bundle bundle=msg.getData();
		DrawArgs args =(DrawArgs)bundle.getSerializable("Data");
		
		// Example: a request stamped at 5000 ms and handled at 6200 ms has an age of 1200 and is
		// dropped.
		if(args.type!=100002){
			long curr=AnimationUtils.currentAnimationTimeMillis();
			long age=curr-args.time;
			if(age>1000){
				return false;
			}
		}
		if(msg.what!=-99){
			
			drawLayers(msg.what, args);
		}else{
			drawTile(args);
		}
		return false;
	}
}
