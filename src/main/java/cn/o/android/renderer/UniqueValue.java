package cn.o.android.renderer;

import cn.o.android.symbol.ISymbol;

import java.util.HashMap;

public class UniqueValue {
	/**
	 * Used as a set: only the keys matter and the Boolean values are never read.
	 */
	private HashMap<Object,Boolean> values;
	private ISymbol symbol;
	
	/**
	 * Set the style used for graphics matching these values.
	 * @param symbol style
	 */
	public void setSymbol(ISymbol symbol){
		this.symbol = symbol;
	}
	
	/**
	 * @return  style used for graphics matching these values
	 */
	public ISymbol getSymbol(){
		return symbol;
	}
	
	/**
	 * Set the value to be drawn, and the graphic with the value renders the styles used at that time
	 * @param value values array
	 */
	public void setValue(Object[] value){
		// Values add to those set earlier; duplicates collapse.
		if(values == null){
			values = new HashMap<Object,Boolean>();
		}
		for(int i = 0; i < value.length; ++i){
			values.put(value[i], false);
		}
	}
	
	/**
	 * Check attributes and attributes for matching
	 * @param value
	 * @return
	 */
	boolean matches(Object value) {
		if(values == null){
			return false;
		}else if(values.containsKey(value)){
			return true;			
		}
		return false;
	}
}
