package cn.o.android.cloud.searchcondition;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 捕捉搜索查询条件
 */
public class OcnXYSearchInfo implements ISearchInfo
{
    /**
     * 序列化版本
     */
    public static final long serialVersionUID = 108;
    
    /**
     * 投影坐标Y
     */
    private String lat = "";
    
    /**
     * 投影坐标X
     */
    private String lng = "";
    
    /**
     * 构造函数
     * @param lat 投影坐标Y
     * @param lng 投影坐标X
     */
    public OcnXYSearchInfo(final String lat, final String lng)
    {
        // The arguments are stored as given, so passing null replaces the empty-string defaults.
        this.lat = lat;
        this.lng = lng;
    }
    
    /**
     * @return 投影坐标Y
     */
    public String getLat()
    {
        return lat;
    }
    
    /**
     * @param lat 投影坐标Y
     */
    public void setLat(final String lat)
    {
        this.lat = lat;
    }
    
    /**
     * @return 投影坐标X
     */
    public String getLng()
    {
        return lng;
    }
    
    /**
     * @param lng 投影坐标X
     */
    public void setLng(final String lng)
    {
        this.lng = lng;
    }
    
    @Override
    public List<NameValuePair> getPostData()
    {
        // This search sends no form fields and returns null rather than an empty list, so callers
        // must check for null before using it.
        return null;
    }
}
