/*
 * Transliterates Latin words into Cyrillic and caches each result in a Properties dictionary
 * stored as cyrillic.dict in the given folder. The constructor loads any earlier file, and
 * toCyrillic converts and records only words not yet cached. saveDictionary writes the file only
 * after an addition.
 */
package com.habiutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Latin to Cyrillic transliteration. Converted words are kept in a dictionary file in the cache
 * folder.
 */
public class CyrillicConverter
{
	/**
	 * Pairs of a Latin sequence and its Cyrillic replacement, scanned in order, so longer
	 * sequences come first ("shch" before "sh" and "ch"). Each letter a to z has a one-letter
	 * entry, so every scan step consumes input.
	 */
	private static final String[] TABLE = {
		"shch", "щ", "sch", "щ", "ch", "ч", "sh", "ш", "zh", "ж", "kh", "х", "ts", "ц",
		"yu", "ю", "ya", "я", "yo", "ё", "ye", "е", "ph", "ф", "x", "кс",
		"a", "а", "b", "б", "c", "к", "d", "д", "e", "е", "f", "ф", "g", "г", "h", "х",
		"i", "и", "j", "х", "k", "к", "l", "л", "m", "м", "n", "н", "o", "о", "p", "п",
		"q", "к", "r", "р", "s", "с", "t", "т", "u", "у", "v", "в", "w", "в", "y", "и", "z", "з" };
	private static final Pattern WORD = Pattern.compile("[A-Za-z]+");

	private final File file;
	private final Properties dictionary = new Properties();
	private boolean changed = false;

	public CyrillicConverter(String cacheDir)
	{
		file = new File(cacheDir, "cyrillic.dict");
		try {
			InputStream in = new FileInputStream(file);
			dictionary.load(in);
			in.close();
		} catch (Exception e) {
		}
	}

	public String toCyrillic(String text)
	{
		Matcher m = WORD.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String word = m.group();
			String converted = dictionary.getProperty(word);
			if (converted == null) {
				// An all-capital word of two or more letters is converted in lower case and then
				// upper-cased, so "CSKA" gives "КСКА" instead of capitalising only the first
				// letter of each replacement.
				converted = word.length() > 1 && word.equals(word.toUpperCase()) ? convertWord(word.toLowerCase()).toUpperCase() : convertWord(word);
				dictionary.setProperty(word, converted);
				changed = true;
			}
			m.appendReplacement(sb, converted);
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Mode 1 converts Latin to Cyrillic; any other mode leaves the text as it is. */
	public String convertText(String text, int mode)
	{
		return mode == 1 ? toCyrillic(text) : text;
	}

	public void saveDictionary()
	{
		if (!changed) return;
		try {
			OutputStream out = new FileOutputStream(file);
			dictionary.store(out, null);
			out.close();
			changed = false;
		} catch (Exception e) {
		}
	}

	private static String convertWord(String word)
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < word.length()) {
			for (int t = 0; t < TABLE.length; t += 2) {
				// The match ignores case. For example, "Zhenya" goes "Zh" → "Ж", "e" → "е", "n" →
				// "н", "ya" → "я", giving "Женя".
				if (word.regionMatches(true, i, TABLE[t], 0, TABLE[t].length())) {
					String letters = TABLE[t + 1];
					if (Character.isUpperCase(word.charAt(i))) letters = Character.toUpperCase(letters.charAt(0)) + letters.substring(1);
					sb.append(letters);
					i += TABLE[t].length();
					break;
				}
			}
		}
		return sb.toString();
	}
}
