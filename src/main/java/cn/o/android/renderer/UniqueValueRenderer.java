package cn.o.android.renderer;

import cn.talrenor.android.map.Graphic;
import cn.o.android.symbol.ISymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * Uniquevalues render process
 * Renders based on a unique value
 */
public class UniqueValueRenderer implements IRenderer {
	private String valueField = null;
	private ISymbol defaultSymbol;
	private List<UniqueValue> uniqueValues;
	private static final long serialVersionUID = 83L;
	
	/**
	 * Priority, single element style> unique value> default style
	 * @param graphic The graphic elements to be drawn
	 * @return Geometry elements rendering style
	 */
	@Override
	public ISymbol getSymbol(Graphic graphic) {
		// Precedence is the graphic's own symbol, then the first matching unique value, then the
		// default.
		if(graphic.getSymbol() != null){
			return graphic.getSymbol();
		}
		if(valueField == null){
			return defaultSymbol;
		}
		Object value = graphic.getAttributeValue(valueField);
		// Graphics with no value for the field get the default symbol.
		if(value == null || uniqueValues == null){
			return defaultSymbol;
		}
		int len = uniqueValues.size();
		UniqueValue uniqueVal;
		// Entries are tried in the order they were added, and the first match wins, even if later
		// entries also hold the value.
		for(int i = 0; i < len; ++i){
			uniqueVal = uniqueValues.get(i);
			if(uniqueVal.matches(value)){
				return uniqueVal.getSymbol();
			}
		}
		return defaultSymbol;
	}

	@Override
	public String toJson() {		
		return null;
	}

	public String getField() {
		return valueField;
	}

	public void setField(String field) {
		this.valueField = field;
	}
	
	/**
	 *Add graphical style by unique value
	 * @param uniqueValue
	 * @return
	 */
	public boolean addUniqueValue(UniqueValue uniqueValue){
		if(uniqueValues == null){
			uniqueValues = new ArrayList<UniqueValue>();
		}
		uniqueValues.add(uniqueValue);
		return true;
	}
	
	/**
	 *  Remove graphical style by unique value
	 * @param uniqueValue
	 * @return  success true
	 */
	public boolean removeUniqueValue(UniqueValue uniqueValue){
		// Returns true once the list exists, even when the entry was not in it. Matching is by
		// identity, since UniqueValue does not override equals.
		if(uniqueValues != null){
			uniqueValues.remove(uniqueValue);
			return true;
		}
		return false;
	}

	/**
	 *	 Default style
	 * @return
	 */
	public ISymbol getDefaultSymbol() {
		return defaultSymbol;
	}

	public void setDefaultSymbol(ISymbol defaultSymbol) {
		this.defaultSymbol = defaultSymbol;
	}
	
	
}
