package net.almelio.winterplay.utils;

import android.content.Context;
import android.util.Log;

import net.almelio.winterplay.R;

public final class TokenUtils {
	private static final int[] RANGE_LABEL_IDS = {R.string.range_number,
		R.string.range_ac, R.string.range_df, R.string.range_gi, R.string.range_jl,
		R.string.range_mo, R.string.range_ps, R.string.range_tv, R.string.range_wz,};
	/**
	 * Range starts in ascending order. '[' comes right after 'Z' and only bounds the last range,
	 * so 'W' covers W to Z.
	 */
	private static final char[] RANGE_CHARS = {'0', 'A','D','G','J','M','P','T','W','['};
	
	private static char getRangeStart(char initialCharacter) {
		// a space maps to itself, any digit to '0'
		if (initialCharacter == ' ') {
			return ' ';
		}
		if (initialCharacter >= '0' && initialCharacter <= '9') {
			return '0';
		}
				
		// return the start of the range containing the upper-cased character
		initialCharacter = Character.toUpperCase(initialCharacter);
		// Each range needs an upper bound, so the loop stops one early. Characters between '9' and
		// 'A', such as ':', fall in the '0' range.
		for (int i = 0; i < RANGE_CHARS.length - 1; i++) {
			if (initialCharacter >= RANGE_CHARS[i] && initialCharacter < RANGE_CHARS[i+1]) {
				return RANGE_CHARS[i];
			}
		}
		// A space in a key can mean a real space or any character outside every range, such as
		// '-'.
		return ' ';
	}
		
	/**
	 * get the drawable associated with a character of an album
	 * or artist name.
	 * 
	 * @param str
	 *            the name in question, or null
	 * @param i_display_char
	 *            the index of the character to use
	 * @return the id of a drawable, or -1 if there is none
	 */
	public static int getRangeDrawable(String str, int i_display_char) {
		// Only null and empty input are checked. i_display_char must be a valid index, or charAt
		// throws.
		if (str == null || str.length() == 0) {
			return -1;
		}
		int drawableId;
		switch (getRangeStart(str.charAt(i_display_char))) {
			case '0':
				drawableId = R.drawable.digits_normal_64;
				break;
			case 'A':
				drawableId = R.drawable.abc_normal_64;
				break;
			case 'D':
				drawableId = R.drawable.def_normal_64;
				break;
			case 'G':
				drawableId = R.drawable.ghi_normal_64;
				break;
			case 'J':
				drawableId = R.drawable.jkl_normal_64;
				break;
			case 'M':
				drawableId = R.drawable.mno_normal_64;
				break;
			case 'P':
				drawableId = R.drawable.pqrs_normal_64;
				break;
			case 'T':
				drawableId = R.drawable.tuv_normal_64;
				break;
			case 'W':
				drawableId = R.drawable.wxyz_normal_64;
				break;
			default:
				// character isn't ascii or is punctuation. Give up.
				drawableId = -1;
				break;
		}
		return drawableId;
	}

	public static String getRangeLabel(Context context, char key_char) {
		if (key_char == ' ') {
			return context.getResources().getString(R.string.range_space);
		}
		if (key_char == '0') {
			return context.getResources().getString(R.string.range_number);
		}
		for (int i = 0; i < RANGE_CHARS.length; i++) {
			if (key_char == RANGE_CHARS[i]) {
				return context.getResources().getString(RANGE_LABEL_IDS[i]);
			}			
		}
		Log.w("TokenUtils", "invalid character " + key_char);
		// An unknown key logs a warning and gives an empty label instead of throwing.
		return "";
	}

	
	/**
	 * get the sort key associated with an album
	 * or artist.
	 * 
	 * The first matching prefix to ignore is removed, then every character
	 * is replaced by the start of its range.
	 * 
	 * @param artist the name
	 * @return the sort key
	 */	
	public static String getSortKey(Context context, String artist) {
		String[] prefixes = context.getResources().getStringArray(R.array.prefixes_to_ignore);
		for (String prefix: prefixes) {
			// Only a match at index 0 is removed, and only the first one in the array. With the
			// prefix "The ", "The Beatles" becomes "Beatles".
			if (artist.indexOf(prefix) == 0) {
				artist = artist.substring(prefix.length() );
				break;
			}
		}
		
		StringBuilder key = new StringBuilder();
	
		// The key has one character for each remaining character, so "Beatles" gives "ADATJDP".
		for (char character: artist.toCharArray()) {
			key.append(getRangeStart(character));
		}
		return key.toString();
	}
}
