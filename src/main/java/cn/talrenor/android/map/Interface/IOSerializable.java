/*
 * Callers size a buffer as the start index plus getSerialLength, as GeometryTest does.
 */
package cn.talrenor.android.map.Interface;

/**
 * 字节数组序列化, save与read返回下一个位置
 */
public interface IOSerializable {

	public int save(byte[] buffer, int index);

	public int read(byte[] data, int index);

	public int getSerialLength();
}
