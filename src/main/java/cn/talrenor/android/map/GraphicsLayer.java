/*
 * Keeps a list of Graphic objects that is drawn on the map and hit-tested for taps. lock guards
 * that list during adding, removal, drawing and hit tests. addGraphic stamps each graphic with a
 * layer-unique UID, which getGraphic and the id-based removals find by linear scan. drawLayer
 * filters by visibility and spatial reference, builds the transform and hands off to drawGraphics,
 * which prefers the renderer's symbol over each graphic's own. The constructor registers a
 * LayerEventHandler that matches onDown and onSingleTapUp events to the first graphic hit and
 * forwards them to every GraphicEventListener as onDown or onUp.
 */
package cn.talrenor.android.map;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;

import cn.talrenor.android.map.Interface.ILayerEventListener;
import cn.o.android.map.geometry.IGeometry;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.OPolygon;
import cn.o.android.map.geometry.SpatialReference;
import cn.o.android.renderer.IRenderer;
import cn.o.android.symbol.ISymbol;
import cn.o.android.symbol.MarkerSymbol;

import java.util.ArrayList;

/**
 * 将Graphic对象添加到Map上 构造一个内部缓存区,所有添加的对象可以通过ID添加删除查找.
 */
public class GraphicsLayer extends Layer
{
    /**
     * 缓存图形元素
     */
    protected ArrayList<Graphic> _Graphics = new ArrayList<Graphic>();
    
    /**
     * 渲染对象
     */
    protected IRenderer _Renderer;
    
    /**
     * 图形的事件监听器
     */
    private ArrayList<GraphicEventListener> eventListeners;
    
    /**
     * Monitor for the accesses to _Graphics made by adding, removal, drawing and hit tests. Java
     * monitors are reentrant, so removeGraphic(int) can call getGraphic while holding it.
     */
    private Object lock = new Object();
    
    /**
     * The UID the next added graphic gets. UIDs are never reused.
     */
    private int nextUid;
    
    /**
     * 构造方法
     */
    public GraphicsLayer()
    {
        // A null spatial reference lets drawLayer draw this layer under any map spatial reference.
        this(null);
    }
    
    /**
     * 构造方法
     * @param sr 空间参考
     */
    public GraphicsLayer(final SpatialReference sr)
    {
        setDefaultSpatialReference(sr);
        // Registers the tap handler, so graphic listeners work with no further setup.
        addEventListener(new LayerEventHandler());
    }
    
    /**
     * 添加Graphic,通过Graphic的UID直接获取对象
     * @param graphic Graphic
     * @return 该Graphic的UID
     */
    public int addGraphic(final Graphic graphic)
    {
        int id;
        
        // The add and the count happen under one lock, so no two graphics get the same id. The id
        // stays with the graphic when others are removed.
        synchronized (lock)
        {
            _Graphics.add(graphic);
            // Post-increment hands out the current value. On a new layer the first graphic gets 0
            // and the second gets 1. Removing 0 and adding again gives 2, since nextUid never goes
            // back.
            id = nextUid++;
        }
        
        // The UID is stored on the graphic so getGraphic can match it. Adding the same Graphic to
        // a second layer overwrites the UID it had in the first.
        graphic.setUid(id);
        return id;
    }
    
    /**
     * 通过图形UID获取对应的Graphic对象
     * @param uid 图形UID
     * @return Graphic
     */
    public Graphic getGraphic(final int uid)
    {
        // Returns null when no graphic of this layer has the uid.
        synchronized (lock)
        {
            // Scans in insertion order, so lookup cost grows with the number of graphics.
            for (Graphic g : _Graphics)
            {
                if (g.getUid() == uid)
                {
                    return g;
                }
            }
        }
        return null;
    }
    
    /**
     * 移除Graphic<br>
     * 会调用Graphic.destroy()
     * @param id Graphic的UID
     */
    public void removeGraphic(final int id)
    {
        Graphic graphic = null;
        synchronized (lock)
        {
            // Removes the graphic with this UID. Destroy runs after the lock is released.
            graphic = getGraphic(id);
            // ArrayList.remove(Object) matches by equals, which Graphic does not override, so this
            // removes that exact instance.
            _Graphics.remove(graphic);
        }
        // Leaves the graphic with a destroyed symbol and geometry and an emptied attribute map.
        graphic.destroy();
    }
    
    /**
     * 移除Graphic<br>
     * recycle为true时调用Graphic.destroy()
     * @param id Graphic的UID
     * @param recycle 是否将Geometry清除
     */
    public void removeGraphic(final int id, final boolean recycle)
    {
        synchronized (lock)
        {
            Graphic graphic = getGraphic(id);
            _Graphics.remove(graphic);
            // Here destroy runs while the lock is held, so drawing and hit tests wait until it
            // finishes. With recycle false the graphic stays intact and can be added again.
            if (recycle)
            {
                graphic.destroy();
            }
        }
    }
    
    /**
     * 移除Graphic<br>
     * 会调用Graphic.destroy()
     * @param graphic 要移除的Graphic
     */
    public void removeGraphic(final Graphic graphic)
    {
        synchronized (lock)
        {
            _Graphics.remove(graphic);
        }
        // Destroy runs even when the graphic was not in this layer, because the result of remove
        // is not checked.
        graphic.destroy();
    }
    
    /**
     * 移除Graphic<br>
     * recycle为true时调用Graphic.destroy()
     * @param graphic 要移除的Graphic
     * @param recycle 是否将Geometry清除
     */
    public void removeGraphic(final Graphic graphic, final boolean recycle)
    {
        synchronized (lock)
        {
            _Graphics.remove(graphic);
        }
        // With recycle false the caller keeps an intact graphic.
        if (recycle)
        {
            graphic.destroy();
        }
    }
    
    /**
     * 移除GraphicsLayer中所有的Graphic<br>
     * 会调用Graphic.destroy()
     */
    public void removeAll()
    {
        synchronized (lock)
        {
            while (_Graphics.size() > 0)
            {
                // Removing from the front shifts the remaining elements each time, and every
                // graphic is destroyed. nextUid is not reset, so later graphics keep getting fresh
                // UIDs.
                _Graphics.remove(0).destroy();
            }
        }
    }
    
    /**
     * 增加图形事件的监听器
     * @param listener 图形事件的监听器
     */
    public void addGraphicEventListener(final GraphicEventListener listener)
    {
        // The list is created on first registration. While it is null or empty, the tap handler
        // returns false at once without scanning graphics.
        if (eventListeners == null)
        {
            eventListeners = new ArrayList<GraphicEventListener>();
        }
        eventListeners.add(listener);
    }
    
    /**
     * 移除图形事件的监听器
     * @param listener 图形事件的监听器
     */
    public void removeGraphicEventListener(final GraphicEventListener listener)
    {
        if (eventListeners != null)
        {
            eventListeners.remove(listener);
        }
    }
    
    /**
     * 设置Renderer
     * @param renderer 设置的Renderer
     */
    public void setRenderer(final IRenderer renderer)
    {
        _Renderer = renderer;
    }
    
    @Override
    void drawLayer(final int type, final Canvas canvas, final MapOpConstant mapState, final OPoint mapCenter, final int level, final Matrix fromMatrix,
            final Matrix byMatrix)
    {
        if (!isVisible())
        {
            return;
        }
        
        final SpatialReference spatialRef = getSpatialReference();
        // A layer with its own spatial reference is skipped entirely when its ID differs from the
        // map's.
        if (spatialRef != null && spatialRef.getID() != _Map.getSpatialReference().getID())
        {
            return;
        }
        // Copies fromMatrix so the zoom step leaves the caller's matrix unchanged. During ZOOM,
        // byMatrix is applied after fromMatrix.
        final Matrix m = new Matrix(fromMatrix);
        if (mapState == MapOpConstant.ZOOM)
        {
            m.postConcat(byMatrix);
        }
        drawGraphics(canvas, mapCenter, level, m);
    }
    
    /**
     * 绘制GrahpicsLayer
     * @param canvas 画布
     * @param mapCenter 地图投影坐标系的中心点
     * @param level 要绘制的可视化图层的层级
     * @param matrix 变形用Matrix
     */
    void drawGraphics(final Canvas canvas, final OPoint mapCenter, final int level, final Matrix matrix)
    {
        synchronized (lock)
        {
            for (final Graphic g : _Graphics)
            {
                // Geometry 不在可视化矩形里
                if (!g.getGeometry().getExtent().isInScreen(_Map, mapCenter, level, matrix))
                {
                    continue;
                }
                
                ISymbol symbol;
                // A set renderer chooses every graphic's symbol, and the graphic's own symbol is
                // then ignored.
                if (_Renderer != null)
                {
                    symbol = _Renderer.getSymbol(g);
                }
                else
                {
                    symbol = g.getSymbol();
                }
                // Graphics are drawn in list order, so later-added graphics paint over earlier
                // ones.
                symbol.draw(canvas, g.getGeometry(), _Map, mapCenter, level, matrix);
            }
        }
    }
    
    @Override
    void drawWithArgs(final Canvas canvas, final OPoint mapCenter, final Rect rect, final Matrix fromMatrix, final Object... args)
    {
        // args[0] must be an Integer level. MapOpConstant.NONE skips the zoom branch, so the null
        // byMatrix is never read.
        drawLayer(-99999, canvas, MapOpConstant.NONE, mapCenter, (Integer)args[0], fromMatrix, null);
    }
    
    @Override
    void initLayer()
    {
    }
    
    @Override
    void scale(final float factor, final OPoint scaleCenter, final OPoint mapCenter)
    {
        // Only records the scale factor and center in the inherited Layer fields. Nothing is
        // redrawn here.
        _ScaleFactor = factor;
        _ScaleCenter = scaleCenter;
    }
    
    /**
     * 图层的事件处理类, 将点击事件分发给图形事件监听器
     */
    class LayerEventHandler implements ILayerEventListener
    {
        @Override
        public boolean onTouch(final Layer layer, final MotionEvent e)
        {
            return false;
        }
        
        @Override
        public boolean onDown(final Layer layer, final MotionEvent e)
        {
            
            if (eventListeners == null || eventListeners.size() <= 0)
            {
                return false;
            }
            
            // Polygons are tested against the tap converted to projected map coordinates, while
            // points are tested in screen pixels.
            OPoint scrPt = new OPoint(e.getX(), e.getY());
            OPoint projPt = _Map.screenToProjPoint(scrPt);
            
            synchronized (lock)
            {
                for (Graphic g : _Graphics)
                {
                    IGeometry geo = g.getGeometry();
                    // A graphic whose extent lies off screen cannot be hit and is skipped.
                    if (!geo.getExtent().isInScreen(_Map))
                    {
                        continue;
                    }
                    
                    if (geo instanceof OPolygon)
                    {
                        OPolygon polygon = (OPolygon)geo;
                        if (polygon.InPolygon(projPt))
                        {
                            boolean result = false;
                            for (GraphicEventListener listener : eventListeners)
                            {
                                // |= does not short-circuit, so every listener is called even
                                // after one returns true. The handler returns true if any listener
                                // did.
                                result |= listener.onDown(layer, g, e);
                            }
                            // Only the first graphic hit in list order is reported, so where
                            // graphics overlap the earliest-added one wins.
                            return result;
                        }
                    }
                    else if (geo instanceof OPoint)
                    {
                        // Uses the renderer's symbol when one is set, as onSingleTapUp does, and
                        // skips a point with none. It assumes point graphics carry a MarkerSymbol.
                        MarkerSymbol symbol = (MarkerSymbol)(_Renderer != null ? _Renderer.getSymbol(g) : g.getSymbol());
                        if (symbol == null)
                        {
                            continue;
                        }
                        OPoint screenPt = _Map.projPointToScreen((OPoint)geo);
                        
                        // The hit box is the symbol's size centered on the point and shifted by
                        // its offsets. Width is cast before halving, so 21 gives 10. For screenPt
                        // (100, 200), a 20×30 symbol and offset (0, -15), x must lie in 90..110
                        // and y in 170..200.
                        int wMid = (int)symbol.getWidth() / 2;
                        int hMid = (int)symbol.getHeight() / 2;
                        
                        if (e.getX() >= screenPt.getX() - wMid + symbol.getOffsetX() && e.getX() <= screenPt.getX() + wMid + symbol.getOffsetX()
                                && e.getY() >= screenPt.getY() - hMid + symbol.getOffsetY() && e.getY() <= screenPt.getY() + hMid + symbol.getOffsetY())
                        {
                            boolean result = false;
                            for (GraphicEventListener listener : eventListeners)
                            {
                                result |= listener.onDown(layer, g, e);
                            }
                            return result;
                        }
                    }
                }
                return false;
            }
        }
        
        @Override
        public boolean onLongPress(final Layer layer, final MotionEvent e)
        {
            return false;
        }
        
        @Override
        public void onFling(final Layer layer, final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
        {
        }
        
        @Override
        public boolean onShowPress(final Layer layer, final MotionEvent e)
        {
            return false;
        }
        
        @Override
        public boolean onSingleTapUp(final Layer layer, final MotionEvent e)
        {
            if (eventListeners == null || eventListeners.size() <= 0)
            {
                return false;
            }
            
            OPoint scrPt = new OPoint(e.getX(), e.getY());
            OPoint projPt = _Map.screenToProjPoint(scrPt);
            
            synchronized (lock)
            {
                for (Graphic g : _Graphics)
                {
                    IGeometry geo = g.getGeometry();
                    if (!geo.getExtent().isInScreen(_Map))
                    {
                        continue;
                    }
                    
                    if (geo instanceof OPolygon)
                    {
                        OPolygon polygon = (OPolygon)geo;
                        if (polygon.InPolygon(projPt))
                        {
                            boolean result = false;
                            for (GraphicEventListener listener : eventListeners)
                            {
                                // Same hit rules as onDown, but listeners receive onUp.
                                result |= listener.onUp(layer, g, e);
                            }
                            return result;
                        }
                    }
                    else if (geo instanceof OPoint)
                    {
                        MarkerSymbol symbol;
                        if (_Renderer != null)
                        {
                            symbol = (MarkerSymbol)_Renderer.getSymbol(g);
                        }
                        else
                        {
                            symbol = (MarkerSymbol)g.getSymbol();
                        }
                        
                        if (symbol == null)
                        {
                            // Unlike onDown, a point graphic with no symbol ends the scan with
                            // false, so graphics after it are not tested.
                            return false;
                        }
                        
                        OPoint screenPt = _Map.projPointToScreen((OPoint)geo);
                        
                        int wMid = (int)symbol.getWidth() / 2;
                        int hMid = (int)symbol.getHeight() / 2;
                        
                        if (e.getX() >= screenPt.getX() - wMid + symbol.getOffsetX() && e.getX() <= screenPt.getX() + wMid + symbol.getOffsetX()
                                && e.getY() >= screenPt.getY() - hMid + symbol.getOffsetY() && e.getY() <= screenPt.getY() + hMid + symbol.getOffsetY())
                        {
                            boolean result = false;
                            for (GraphicEventListener listener : eventListeners)
                            {
                                result |= listener.onUp(layer, g, e);
                            }
                            return result;
                        }
                    }
                }
                return false;
            }
        }
        
        @Override
        public void onScroll(final Layer layer, final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
        {
        }
    }
    
    @Override
    void destroy()
    {
        // Destroys every graphic and then empties the list.
        int size = _Graphics.size();
        for (int i = 0; i < size; i++)
        {
            _Graphics.get(i).destroy();
        }
        _Graphics.clear();
    }
    
    @Override
    void pause()
    {
    }
    
    @Override
    void start()
    {
    }
}
