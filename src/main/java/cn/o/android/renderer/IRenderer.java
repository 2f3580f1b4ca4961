/*
 * getSymbol picks the style for one graphic, and toJson gives the renderer's rules as JSON.
 */
package cn.o.android.renderer;

import java.io.Serializable;

import cn.talrenor.android.map.Graphic;
import cn.o.android.symbol.ISymbol;

/**
 * 按Graphic选择绘制样式
 */
public interface IRenderer extends Serializable {

	public ISymbol getSymbol(Graphic graphic);

	public String toJson();
}
