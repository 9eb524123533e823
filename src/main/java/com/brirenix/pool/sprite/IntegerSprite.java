/*
 * A text sprite that is its own CharSequence: the prefix followed by a fixed-width digit buffer.
 * Values are written into the buffer without building new strings.
 */
package com.brirenix.pool.sprite;

public class IntegerSprite extends TextSprite implements CharSequence{
	
	private CharSequence lastCS;
	private int lastValue = -1;
	private CharSequence prefix;
	private boolean fillZero = true;
	
	private char[] buf;
	private int len;
	
	public IntegerSprite(final CharSequence _prefix, final TileTextureFont font, final int length) {
		super(font);
		
		prefix = _prefix;
		buf = new char[length];
		len = length;
		
		setValue(0);
	}
	
	public void setValue(int _value){
		if (_value == lastValue){
			// The value is unchanged, but setValue(CharSequence) may have pointed the text
			// elsewhere, so it is pointed back at this.
			if (lastCS != this){
				lastCS = this;
				setText(lastCS);
			}
			return ;
		}
		
		lastValue = _value;
		int i = 0;
		// Digits are written right to left; with len 3, 42 becomes "042", or " 42" when fillZero
		// is false, and 1234 keeps only "234".
		for (i=0; i < len; i++){
			final int n = _value % 10;
			buf[len - 1 - i] = (char) ('0' + n);
			_value = _value / 10;
			if (fillZero == false && _value == 0)
				break;
		}
		while (++i < len){
			buf[len - 1 - i] = ' ';
		}
				
		lastCS = this;
		setText(lastCS);
	}
	
	public int getValue(){
		return lastValue;
	}
	
	public void setFillZero(final boolean _fillZero){
		if (fillZero == _fillZero)
			return ;
		
		fillZero = _fillZero;
		// Moves the cached value off by one so that the following setValue sees a change and
		// rebuilds the buffer with the new padding.
		--lastValue;
		setValue(lastValue + 1);
	}
	
	@Override
	public char charAt(int index) {
		if (index < prefix.length()){
			return prefix.charAt(index);
		}
		else{
			return buf[index - prefix.length()];
		}
	}

	@Override
	public int length() {
		return prefix.length() + len;
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		throw new UnsupportedOperationException();
	}
	
	public void setValue(CharSequence _cs){
		lastCS = _cs;
		setText(lastCS);
	}
	
}
