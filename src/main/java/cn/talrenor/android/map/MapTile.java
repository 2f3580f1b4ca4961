package cn.talrenor.android.map;

/**
 * 瓦片信息: 所在缓存目录、级别、行列号及数据
 */
public class MapTile<T> {

	/** 瓦片数据 */
	public T Data;

	protected String _Path;

	protected int _Level;

	protected int _Col;

	protected int _Row;

	/**
	 * path/level/col/row, the key TileCache looks tiles and failed keys up by.
	 */
	protected String _Key;

	public MapTile() {
	}

	public MapTile(String path, int level, int col, int row) {
		_Path = path;
		_Level = level;
		_Col = col;
		_Row = row;
		_Key = path + "/" + level + "/" + col + "/" + row;
	}

	public String getKey() {
		return _Key;
	}

	public String getPath() {
		return _Path;
	}

	public int getLevel() {
		return _Level;
	}

	public int getCol() {
		return _Col;
	}

	public int getRow() {
		return _Row;
	}
}
