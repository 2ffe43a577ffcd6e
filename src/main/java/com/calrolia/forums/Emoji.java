package com.calrolia.forums;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emoji table. code6[i] shows as the drawable emoji6_<i>, code5[i] as emoji5_<i>. The panel
 * offers code6 in five groups: code6_group[g] is the slice of code6 from code6_group_range[g][0]
 * up to, not including, code6_group_range[g][1].
 */
public class Emoji {
	public static final String[] code6 = {
		"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE22",
		"\uD83D\uDC4D", "\uD83D\uDC4F", "\uD83D\uDE4F", "\uD83D\uDCAA",
		"\uD83C\uDF38", "\uD83C\uDF1E", "\uD83C\uDF19", "\uD83D\uDC36",
		"\uD83C\uDF4E", "\uD83C\uDF70", "\u2615", "\uD83C\uDF7A",
		"\uD83C\uDF89", "\uD83C\uDF81", "\uD83D\uDCF7", "\u26BD"
	};
	public static final int[][] code6_group_range = { {0, 4}, {4, 8}, {8, 12}, {12, 16}, {16, 20} };
	public static final String[][] code6_group = new String[code6_group_range.length][];
	static {
		for (int g = 0; g < code6_group_range.length; g++) {
			code6_group[g] = Arrays.copyOfRange(code6, code6_group_range[g][0], code6_group_range[g][1]);
		}
	}
	public static final String[] code5 = { "\u2764", "\u263A", "\u2600", "\u270C" };

	private static final Pattern IMAGE = Pattern.compile("<img src=\"emoji([56])_(\\d+)\"\\s*/?>");

	/**
	 * Each code6, then each code5 code in plain text becomes its image tag.
	 */
	public static String encode(String text) {
		for (int i = 0; i < code6.length; i++) {
			text = text.replace(code6[i], "<img src=\"emoji6_" + i + "\"/>");
		}
		for (int i = 0; i < code5.length; i++) {
			text = text.replace(code5[i], "<img src=\"emoji5_" + i + "\"/>");
		}
		return text;
	}

	/**
	 * Each emoji image tag becomes its code again; other tags stay.
	 */
	public static String decode(String html) {
		Matcher m = IMAGE.matcher(html);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String[] codes = m.group(1).equals("6") ? code6 : code5;
			int i = Integer.parseInt(m.group(2));
			m.appendReplacement(out, Matcher.quoteReplacement(i < codes.length ? codes[i] : m.group()));
		}
		m.appendTail(out);
		return out.toString();
	}
}
