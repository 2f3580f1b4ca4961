/*
 * Indexes clickable map hotspots, each a polygon with an id, a name and a point, by level-3 cell
 * key "3/col/row". Hotspots come either from tile text, where each line holding a {"hotspot" JSON
 * object is parsed for the 4x4 level-3 cells under that tile, or from a binary block that save
 * writes and read loads back. findHotspot maps a point to its cell and tests the polygons there
 * and in the neighbouring cells.
 */
package cn.talrenor.android.map;

import cn.talrenor.android.map.Interface.IOSerializable;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.OPolygon;
import cn.o.android.map.geometry.Ring;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HotspotIndex implements IOSerializable {
	/**
	 * Each key holds the hotspots of one level-3 cell, in the order they were parsed or read.
	 */
	private HashMap<String, ArrayList<HotspotData>> hotspotsByKey;
	
	public HotspotIndex() {
		hotspotsByKey = new HashMap<String, ArrayList<HotspotData>>();
	}
	
	public HotspotIndex(byte[] data, String path, int level, int col, int row) {
		hotspotsByKey = new HashMap<String, ArrayList<HotspotData>>();
		try {
			String content = new String(data,"UTF-8");
			// Splits on each single CR or LF, so CRLF text yields empty lines, which the indexOf
			// check skips. A JSON error stops the remaining lines but keeps the cells already
			// parsed.
			String[] lines = content.split("[\\r\\n]");
			for (String line:lines) {
				int start = line.indexOf("{\"hotspot\"");
				if (-1 != start) {
					JSONObject hotspot = new JSONObject(line.substring(start));
					parseHotspots(hotspot,path,level,col,row);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	public HotspotData findHotspot(OPoint ocnPt, float tileWidth,
			float tileHeight) {
		int oColL1 = (int)Math.floor(ocnPt.getX() / tileWidth);
		int oRowL1 = (int)Math.floor(ocnPt.getY() / tileHeight);
		// Shifting right by 2 divides by 4 and floors negatives too, so column -5 becomes -2.
		int oColL3 = oColL1 >> 2;
		int oRowL3 = oRowL1 >> 2;
		
		int y = 0;
		int j = 0;
		// The offsets run 0, -1, +1 for y and for x, so the 3x3 block of cells is searched centre
		// first: y=0, then j=1 gives -1, then j=2 gives +1, and the loop ends at y=1.
		while (y < 1) {
			y += (j%2==0) ? j : -j;
			int x = 0;
			int i = 0;
			while (x < 1) {
				x += (i%2==0) ? i : -i;
				HotspotData hotspot = findHotspotInTile(ocnPt, oColL3+x, oRowL3+y);
				if (hotspot != null) return hotspot;
				i++;
			}
			j++;
		}	
		
		return null;
	}

	private HotspotData findHotspotInTile(OPoint ocnPt, int oColL3,
			int oRowL3) {
		ArrayList<HotspotData> hotspots = hotspotsByKey.get(
				"3"+ "/" + oColL3 + "/" + oRowL3);
		if (hotspots == null) return null;
		
		for (HotspotData hotspot:hotspots) {
			// Returns the first polygon that contains the point, so list order decides between
			// overlapping hotspots.
			if (hotspot.Data.InPolygon(ocnPt)) return hotspot;
		}
		
		return null;
	}

	private void parseHotspots(JSONObject hotspot, String path, int level, int col, int row) {
		JSONObject root = hotspot.optJSONObject("hotspot");
		
		if (root == null) return;
		
		// A tile at col 2, row 1 covers level-3 columns 8 to 11 and rows 4 to 7; only cells
		// present as "3,col,row" in the JSON get an entry.
		int lv3ColSt = col <<2;
		int lv3RowSt = row <<2;
		int maxLv3Col = lv3ColSt+4;
		int maxLv3Row = lv3RowSt+4;
		for (int lv3Col = lv3ColSt; lv3Col < maxLv3Col; lv3Col++) {
			for (int lv3Row = lv3RowSt; lv3Row < maxLv3Row; lv3Row++) {
				JSONArray lv3Hotspots = root.optJSONArray(
						"3,"+lv3Col+","+lv3Row);
				if (lv3Hotspots == null) continue;
				ArrayList<HotspotData> hotspotList = new ArrayList<HotspotData>();
				for (int i=0; i< lv3Hotspots.length() ; i++) {
					JSONObject obj = lv3Hotspots.optJSONObject(i);
					if (obj == null) continue;
					String[] xs = obj.optString("xs").split(",");
					String[] ys = obj.optString("ys").split(",");
					Ring ring = new Ring();
					// Points are taken from the last index down to index 1; a non-numeric value
					// throws NumberFormatException, which the constructor does not catch.
					for(int j=xs.length-1; j>0; j--) {
						OPoint pt = new OPoint(Float.parseFloat(xs[j]),Float.parseFloat(ys[j]));
						
						ring.addPoint(pt);
					}
					if (ring.getPointCount() >0)
						ring.makeClose();
					OPolygon polygon = new OPolygon();
					polygon.addRing(ring);
			
					// Create a HotspotData object to hold the hotspot data and add it to 
					// the list of this tile.
					long id = obj.optLong("id");
					String name = obj.optString("name");
					int ocnX = obj.optInt("x");
					int ocnY = obj.optInt("y");
				
					HotspotData hotspotData = new HotspotData(id, name, polygon, ocnX, ocnY
							,path,3,lv3Col,lv3Row);
					
					hotspotList.add(hotspotData);
				}
				
				// Replaces any list already stored for this cell.
				hotspotsByKey.put("3"+"/"+lv3Col+"/"+lv3Row,hotspotList);
			}
		}
	}

	@Override
	public int save(byte[] buffer, int index) {
	//	小区域数据 = 0x7F + 数据长度(4Byte)+ 小区域数据内容(x byte)
		
		buffer[index++] = 0x7F;
		
		int len = getSerialLength();
		for (int i = 0; i < 4; i++) {
			// Big-endian length that includes the 5 header bytes; two 20-byte hotspots give 45.
			buffer[index++] = (byte) ((len >> (24 - i * 8)) & 0xff);
		}
		
		// Cell order follows the HashMap and is unspecified; read regroups by key, so only each
		// cell's own list order is kept.
		for (ArrayList<HotspotData> hotspots:hotspotsByKey.values()) {
			for (HotspotData hotspot:hotspots) {
				index = hotspot.save(buffer,index);
			}
		}
		return index;
	}
	
	@Override
	public int read(byte[] data, int index) {
		// Cleared first, so a block without the 0x7F marker leaves the index empty and returns -1.
		hotspotsByKey.clear();
		// The stored length counts from the marker, wherever the block starts.
		int start = index;
		if (0x7F != data[index++]) return -1;
		
		int len = ((data[index++]&0xFF) << 24)|((data[index++]&0xFF) << 16)
				|((data[index++]&0xFF) << 8)|(data[index++]&0xFF);
		while(index < start + len) {
			HotspotData hotspot = new HotspotData();
			index = hotspot.read(data,index);	
			String key=hotspot.getKey();
			if (!hotspotsByKey.containsKey(key)) {		
				ArrayList<HotspotData> hotspots = new ArrayList<HotspotData>();
				hotspots.add(hotspot);
				hotspotsByKey.put(key, hotspots);
			}else {
				hotspotsByKey.get(key).add(hotspot);
			}
		}
		return index;
	}


	@Override
	public int getSerialLength() {
		int len = 0;
		for (ArrayList<HotspotData> hotspots:hotspotsByKey.values()) {
			for (HotspotData hotspot:hotspots) {
				len += hotspot.getSerialLength();
			}
		}
		
		// One marker byte plus four length bytes; an empty index serialises to 5.
		return len + 5;
	}

}
