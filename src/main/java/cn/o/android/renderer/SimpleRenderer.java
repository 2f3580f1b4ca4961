package cn.o.android.renderer;

import cn.talrenor.android.map.Graphic;
import cn.o.android.symbol.ISymbol;

/**
 * Create a simple renderer
 */
public class SimpleRenderer implements IRenderer {
	private static final long serialVersionUID = 82L;
	private ISymbol symbol;
	
	/**
	 * Create an rendering processor that uses the same style to render all elements
	 * @param symbol Uniform style
	 */
	public SimpleRenderer(ISymbol symbol){
		this.symbol = symbol;
	}
	
	/**
	 * 	Calculate the use of styles according to feature elements
	 */
	@Override
	public ISymbol getSymbol(Graphic feature) {
		// A graphic's own symbol overrides the shared one. If the constructor got null, graphics
		// without a symbol get null.
		if(feature.getSymbol() == null){
			return symbol;
		}else{
			return feature.getSymbol();
		}
	}

	@Override
	public String toJson() {		
		return null;
	}

}
