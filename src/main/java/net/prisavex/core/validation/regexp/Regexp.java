/*
 * Matches strings against a precompiled email pattern, and null returns false instead of throwing.
 */
package net.prisavex.core.validation.regexp;

import java.util.regex.Pattern;

public class Regexp {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

	public static boolean email(String value) {
		return value != null && EMAIL.matcher(value).matches();
	}
}
