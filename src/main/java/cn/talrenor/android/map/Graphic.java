package cn.talrenor.android.map;

import cn.o.android.map.geometry.IGeometry;
import cn.o.android.symbol.ISymbol;

import java.util.HashMap;
import java.util.Map;

/**
 * 表示Graphics矢量图形类
 */
public class Graphic
{
    private ISymbol symbol; // 渲染
    
    private IGeometry geometry; // 空间几何
    
    /**
     * Graphic的属性集合
     */
    protected final Map<String, Object> _Attributes;
    
    /**
     * Graphic的ID
     */
    protected int _Id;
    
    /**
     * 获取Graphic的UID
     * @return UID
     */
    public int getUid()
    {
        return _Id;
    }
    
    /**
     * Package-private. GraphicsLayer.addGraphic sets it to the next unused UID of the layer.
     */
    void setUid(final int uid)
    {
        _Id = uid;
    }
    
    /**
     * 构造方法
     * @param geometry 空间要素
     */
    public Graphic(final IGeometry geometry)
    {
        this(geometry, null, null);
    }
    
    /**
     * 构造方法
     * @param geometry 空间要素
     * @param symbol Symbol
     */
    public Graphic(final IGeometry geometry, final ISymbol symbol)
    {
        this(geometry, symbol, null);
    }
    
    /**
     * 构造方法
     * @param geometry 空间要素
     * @param attributes 属性信息集合
     */
    public Graphic(final IGeometry geometry, final Map<String, Object> attributes)
    {
        this(geometry, null, attributes);
    }
    
    /**
     * 构造方法
     * @param geometry 空间要素
     * @param symbol Symbol
     * @param attributes 属性信息集合
     */
    public Graphic(final IGeometry geometry, final ISymbol symbol, final Map<String, Object> attributes)
    {
        this.geometry = geometry;
        this.symbol = symbol;
        // The map is kept by reference, not copied. Later changes by the caller show here, and
        // destroy() clears the caller's map too.
        _Attributes = attributes;
    }
    
    /**
     * 获取属性信息集合<br>
     * 得到此Map对象的一个copy
     * @return 属性信息集合
     */
    public Map<String, Object> getAttributes()
    {
        // Returns a copy, so changing the result does not change the graphic. getAttributeValue
        // reads the stored map directly.
        return _Attributes != null ? new HashMap<String, Object>(_Attributes) : null;
    }
    
    /**
     * 获取特定属性的值
     * @param key 属性名称
     * @return 属性值
     */
    public Object getAttributeValue(final String key)
    {
        return _Attributes != null ? _Attributes.get(key) : null;
    }
    
    /**
     * 获取属性名称
     * @return 属性名称
     */
    public String[] getAttributeNames()
    {
        return _Attributes != null ? _Attributes.keySet().toArray(new String[0]) : null;
    }
    
    /**
     * 获取Graphic的Symbol
     * @return Symbol
     */
    public ISymbol getSymbol()
    {
        return symbol;
    }
    
    /**
     * 获得Graphic的图形
     * @return 图形
     */
    public IGeometry getGeometry()
    {
        return geometry;
    }
    
    /**
     * 清除图形对象<br>
     * 销毁Symbol和Geometry，并清空属性集合
     */
    public void destroy()
    {
        // Destroys the symbol and geometry, which may be shared with other graphics, and empties
        // the attribute map passed to the constructor.
        if (symbol != null)
        {
            symbol.destroy();
        }
        if (geometry != null)
        {
            geometry.destroy();
        }
        if (_Attributes != null)
        {
            _Attributes.clear();
        }
    }
}
