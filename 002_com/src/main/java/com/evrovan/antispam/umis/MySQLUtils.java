/*
 * Escapes and unescapes text for MySQL string literals, and wraps values as quoted literals or
 * backtick identifiers. mysql_real_escape_string maps each char through encodeCharacterMySQL, and
 * mysql_real_unescape_string reverses backslash pairs in one left-to-right scan. quote and
 * nameQuote build on the escaper, and unQuote builds on the unescaper.
 */
package com.evrovan.antispam.umis;

public class MySQLUtils
{
	/**
	 * Maps one char to its backslash escape; for example, a tab becomes a backslash followed by t.
	 * Any other char, including percent, is returned as itself.
	 */
	private static String encodeCharacterMySQL(Character c)
	{
		switch (c)
	    {
	    case '\0':
	        return "\\0";
	    case '\b':
	        return "\\b";
	    case '\t':
	        return "\\t";
	    case '\n':
	        return "\\n";
	    case '\r':
	        return "\\r";
	    case '\u001A':
	        return "\\Z";
	    case '"':
	        return "\\\"";
	    case '%':
	        return "%";
	    case '\'':
	        return "\\'";
	    case '\\':
	        return "\\\\";
	    default:
	        return c.toString();
	    }
	}
	
	public static String mysql_real_escape_string(String str) {
		if(str == null)
			return null;
		StringBuilder buf = new StringBuilder();
		for(char c: str.toCharArray())
			{
				buf.append(encodeCharacterMySQL(c));
			}
		return buf.toString();
	}


	/**
	 * At each index, a recognised two-char backslash pair is replaced by its single char and both
	 * chars are skipped; otherwise one char is copied. For example, backslash backslash n decodes
	 * to a backslash and then n, not to a newline.
	 */
	public static String mysql_real_unescape_string(String str) {
		if(str == null)
			return null;
		StringBuilder buf = new StringBuilder();
		int i = 0;
		while(i < str.length())
		{
			if(str.startsWith("\\0", i))
			{
				buf.append('\0');
				i += 2;
				continue;
			}
			if(str.startsWith("\\0", i))
			{
				buf.append('\0');
				i += 2;
				continue;
			}
			if(str.startsWith("\\b", i))
			{
				buf.append('\b');
				i += 2;
				continue;
			}
			if(str.startsWith("\\t", i))
			{
				buf.append('\t');
				i += 2;
				continue;
			}
			if(str.startsWith("\\n", i))
			{
				buf.append('\n');
				i += 2;
				continue;
			}
			if(str.startsWith("\\r", i))
			{
				buf.append('\r');
				i += 2;
				continue;
			}
			if(str.startsWith("\\Z", i))
			{
				buf.append('\032');
				i += 2;
				continue;
			}
			if(str.startsWith("\\\"", i))
			{
				buf.append('"');
				i += 2;
				continue;
			}
			if(str.startsWith("\\%", i))
			{
				buf.append('%');
				i += 2;
				continue;
			}
			if(str.startsWith("\\'", i))
			{
				buf.append('\'');
				i += 2;
				continue;
			}
			if(str.startsWith("\\\\", i))
			{
				buf.append('\\');
				i += 2;
				continue;
			} else
			{
				buf.append(str.charAt(i));
				i++;
				continue;
			}
		}
		return buf.toString();
	}
	
	/**
	 * A null value becomes the unquoted SQL keyword NULL; any other value becomes escaped text in
	 * single quotes.
	 */
	public static String quote(String str)
	{
		if(str == null)
			return "NULL";
		else
			return "'" + mysql_real_escape_string(str) + "'";
	}
	
	/**
	 * Drops the first and last chars whatever they are, then unescapes the rest; a string shorter
	 * than two chars makes substring throw.
	 */
	public static String unQuote(String str)
	{
		return mysql_real_unescape_string(str.substring(1, str.length() - 1));
	}
	public static String nameQuote(String str)
	{
		if(str == null)
		{
			return "NULL";
		} else
		{
			return "`" + mysql_real_escape_string(str) + "`";
		}
	}
	public static void main(String[] args)
	{
		System.out.println(mysql_real_escape_string("\u695a\u6c49\u4f20\u5947\t80\tMr'Wang"));
	}
}
