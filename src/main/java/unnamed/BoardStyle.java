/*
 * Parses one semicolon-separated text record into the public colour, image and name fields of a
 * board style, all inside the constructor. Tokens are taken by position, so the n-th token feeds
 * the n-th case of the switch. Numeric tokens are read as hexadecimal, and any field the text does
 * not reach keeps its initializer value.
 */
package unnamed;

import java.util.Vector;

/**
 * A board style, parsed from a semicolon separated list of fields.
 */
public final class BoardStyle {
	public int evenPointColor;
	public int oddPointColor;
	public int boardColor;
	public int[] firstSideColors = new int[2];
	public int[] secondSideColors = new int[2];
	public int selectedColor, timerColor;
	/**
	 * Of these three, only hintColor has an initializer; textColor and outlineColor stay 0 unless
	 * the record reaches fields 22 and 23.
	 */
	public int textColor, outlineColor, hintColor = 128 * 129;
	public boolean hasPalette=false;
	public String name, backgroundImage;
	public String evenPointImage;
	public String secondSideName, oddPointImage;
	public String firstSideName;
	/**
	 * These arrays are created per instance, so fields 16 to 21 overwrite only this style's copy;
	 * palette stays null until field 15 is non-empty.
	 */
	public int[] palette, lightColors={0xffffff, 0xffffff, 0xaaaaaa}, darkColors={0,0,0};

	public BoardStyle(String textStyle) {
		// splits the fields of the current element
		textStyle = textStyle.trim();
		int i = 0, j = 0, k;
		// j holds the position of the last semicolon found. On the final token indexOf returns -1,
		// so the loop ends once that token is handled. For example, "Wood;c08040;ffffff" gives
		// name "Wood", boardColor 0xc08040 and evenPointColor 0xffffff, then stops.
		while (j >= 0) {
			if (i == 0)
				j = -1;
			k = textStyle.indexOf(';', j + 1);
			String token = null;
			if (k < 0) {
				token = textStyle.substring(j + 1);
			} else {
				token = textStyle.substring(j + 1, k);
			}
			j = k;
			// Tokens past index 24 match no case and are skipped. An empty or non-hex token in a
			// numeric field makes parseInt throw NumberFormatException out of the constructor.
			switch (i) {
			case 0:
				name = token;
				break;
			case 1:
				{
					boardColor = Integer.parseInt(token, 16);
				}
				break;
			case 2:
				{
					evenPointColor = Integer.parseInt(token, 16);
				}
				break;
			case 3:
				{
					oddPointColor = Integer.parseInt(token, 16);
				}
				break;
			case 4:
				backgroundImage = token;
				break;
			case 5:
				evenPointImage = token;
				break;
			case 6:
				oddPointImage = token;
				break;
			case 7:
			{
				
				firstSideColors[0] = Integer.parseInt(token, 16);
			}
				break;
			case 8:
			{
				firstSideColors[1] = Integer.parseInt(token, 16);
			}
				break;
			case 9:
				secondSideColors[0] = Integer.parseInt(token, 16);
				break;
			case 10:
				secondSideColors[1] = Integer.parseInt(token, 16);
				break;
			case 11:
				firstSideName = token;
				break;
			case 12:
				secondSideName = token;
				break;
			case 13:
				selectedColor = Integer.parseInt(token, 16);
				break;			
			case 14:
				timerColor = Integer.parseInt(token, 16);
				break;
			case 15:
			{
				// An empty token leaves hasPalette false. Otherwise the token is split on '/' the
				// same way the outer loop splits on ';', so "ff/0/80" yields palette {0xff, 0x0,
				// 0x80}.
				if(token!=null && token.length()>0){
					Vector v=new Vector();
					int l=0,m=0;
					while(m>=0){
						if(m==0)m=-1;
						l=token.indexOf('/',m+1);
						String s=null;
						if (l < 0) {
							s = token.substring(m + 1);
						} else {
							s = token.substring(m + 1, l);
						}
						v.addElement(new Integer(Integer.parseInt(s,16)));
						m=l;
					}
					hasPalette=true;
					palette=new int[v.size()];
					for(l=0;l<v.size();l++)palette[l]=((Integer)v.elementAt(l)).intValue();
				}
			}
			break;
			case 16:
				lightColors[0] = Integer.parseInt(token, 16);
				break;
			case 17:
				lightColors[1] = Integer.parseInt(token, 16);
				break;
			case 18:
				lightColors[2] = Integer.parseInt(token, 16);
				break;
			case 19:
				darkColors[0] = Integer.parseInt(token, 16);
				break;
			case 20:
				darkColors[1] = Integer.parseInt(token, 16);
				break;
			case 21:
				darkColors[2] = Integer.parseInt(token, 16);
				break;
			case 22:
				textColor = Integer.parseInt(token, 16);
				break; 
			case 23:
				outlineColor = Integer.parseInt(token, 16);
				break;
			case 24:
				hintColor = Integer.parseInt(token, 16);
				break;
			}
			i++;
		}
	}
}
