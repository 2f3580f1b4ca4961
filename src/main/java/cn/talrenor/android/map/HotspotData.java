/*
 * Stores one hotspot polygon tile, with its id, name and two int coordinates, and turns it into
 * bytes and back. save, read and getSerialLength follow one big-endian layout: a 0x7E marker, an
 * 8-byte id, a 4-byte name length followed by the name bytes, the polygon's own encoding, then
 * ocnX, ocnY, level, column and row as 4-byte ints. A change to one of the three needs the same
 * change in the other two.
 */
package cn.talrenor.android.map;

import cn.talrenor.android.map.Interface.IOSerializable;
import cn.o.android.map.geometry.OPolygon;

/**
 * 热点数据切片, 可序列化为字节数组
 */
public class HotspotData extends MapTile<OPolygon> implements IOSerializable
{
    private long hotspotId;
    
    private String name;
    
    private int ocnX;
    
    private int ocnY;
    
    /**
     * 构造方法
     */
    public HotspotData()
    {
    }
    
    /**
     * 构造方法
     * @param id ID
     * @param name 名称
     * @param geo 坐标
     * @param ocnX OCNX坐标
     * @param ocnY OCNY坐标
     * @param path 路径
     * @param level 切片级别
     * @param col 切片列号
     * @param row 切片行号
     */
    public HotspotData(final long id, final String name, final OPolygon geo, final int ocnX, final int ocnY, final String path, final int level, final int col, final int row)
    {
        // Level, column and row go to MapTile, and the polygon is kept in the inherited Data
        // field.
        super(path, level, col, row);
        this.hotspotId = id;
        this.name = name;
        this.Data = geo;
        this.ocnX = ocnX;
        this.ocnY = ocnY;
    }
    
    /**
     * 获取热点ID
     * @return 热点ID
     */
    public long getId()
    {
        return hotspotId;
    }
    
    /**
     * 获取热点名称
     * @return 热点名称
     */
    public String getName()
    {
        return name;
    }

    
    /**
     * 获取OCNX值
     * @return OCNX值
     */
    public int getOcnX()
    {
        return ocnX;
    }
    
    /**
     * 获取OCNY值
     * @return OCNY值
     */
    public int getOcnY()
    {
        return ocnY;
    }
    
    @Override
    public int save(final byte[] buffer, int index)
    {
        // Writes at index and returns the index just past the record. The buffer must have
        // getSerialLength() bytes free from index, since an overrun throws
        // ArrayIndexOutOfBoundsException.
        buffer[index++] = 0x7E;
        for (int i = 0; i < 8; i++)
        {
            // Shift binds looser than subtraction, and & looser than shift, so byte i is
            // (hotspotId >> (56 - 8i)) & 0xFF, written most significant first.
            buffer[index++] = (byte)(hotspotId >> 56 - i * 8 & 0xFF);
        }
        // The name is encoded with the platform default charset, the same one read uses to decode
        // it. A 300-byte name writes the length bytes 00 00 01 2C.
        byte[] nameBytes = name.getBytes();
        int nameLen = nameBytes.length;
        for (int i = 0; i < 4; i++)
        {
            buffer[index++] = (byte)(nameLen >> 24 - i * 8 & 0xFF);
        }
        for (int i = 0; i < nameLen; i++)
        {
            buffer[index++] = nameBytes[i];
        }
        index = Data.save(buffer, index);
        for (int i = 0; i < 4; i++)
        {
            buffer[index++] = (byte)(ocnX >> 24 - i * 8 & 0xFF);
        }
        for (int i = 0; i < 4; i++)
        {
            buffer[index++] = (byte)(ocnY >> 24 - i * 8 & 0xFF);
        }
        for (int i = 0; i < 4; i++)
        {
            buffer[index++] = (byte)(_Level >> 24 - i * 8 & 0xFF);
        }
        for (int i = 0; i < 4; i++)
        {
            buffer[index++] = (byte)(_Col >> 24 - i * 8 & 0xFF);
        }
        for (int i = 0; i < 4; i++)
        {
            buffer[index++] = (byte)(_Row >> 24 - i * 8 & 0xFF);
        }
        return index;
    }
    
    @Override
    public int read(final byte[] data, int index)
    {
        // A wrong marker returns -1 with no fields changed. Otherwise the index just past the
        // record is returned.
        if (0x7E != data[index++])
        {
            return -1;
        }
        hotspotId = (long)(data[index++] & 0xFF) << 56 | (long)(data[index++] & 0xFF) << 48 | (long)(data[index++] & 0xFF) << 40 | (long)(data[index++] & 0xFF) << 32
                | (long)(data[index++] & 0xFF) << 24 | (long)(data[index++] & 0xFF) << 16 | (long)(data[index++] & 0xFF) << 8 | (long)(data[index++] & 0xFF);
        int nameLen = (data[index++] & 0xFF) << 24 | (data[index++] & 0xFF) << 16 | (data[index++] & 0xFF) << 8 | data[index++] & 0xFF;
        name = new String(data, index, nameLen);
        index += nameLen;
        Data = new OPolygon();
        // The polygon's own read returns the index past its bytes, where ocnX begins.
        index = Data.read(data, index);
        ocnX = (data[index++] & 0xFF) << 24 | (data[index++] & 0xFF) << 16 | (data[index++] & 0xFF) << 8 | data[index++] & 0xFF;
        ocnY = (data[index++] & 0xFF) << 24 | (data[index++] & 0xFF) << 16 | (data[index++] & 0xFF) << 8 | data[index++] & 0xFF;
        _Level = (data[index++] & 0xFF) << 24 | (data[index++] & 0xFF) << 16 | (data[index++] & 0xFF) << 8 | data[index++] & 0xFF;
        _Col = (data[index++] & 0xFF) << 24 | (data[index++] & 0xFF) << 16 | (data[index++] & 0xFF) << 8 | data[index++] & 0xFF;
        _Row = (data[index++] & 0xFF) << 24 | (data[index++] & 0xFF) << 16 | (data[index++] & 0xFF) << 8 | data[index++] & 0xFF;
        // Rebuilds the tile key as level/col/row, for example 12/3402/1551.
        _Key = new StringBuilder().append(_Level).append("/").append(_Col).append("/").append(_Row).toString();
        return index;
    }
    
    @Override
    public int getSerialLength()
    {
        int nameLen = name.getBytes().length;
        // A 6-byte name and a 40-byte polygon give 1 + 8 + 4 + 6 + 40 + 20 = 79 bytes.
        return 1 + 8 + 4 + nameLen + Data.getSerialLength() + 4 + 4 + 4 + 4 + 4;
    }
}
