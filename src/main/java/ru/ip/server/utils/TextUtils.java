/*
 * String normalizers: character-class replacement, file name cleanup, key-value parsing, and a
 * search-text pipeline that chains these steps.
 */
package ru.ip.server.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public class TextUtils {
	private TextUtils() {
	}
	
	public static String html2text(String htmlString) {
		return HtmlUtils.html2text(htmlString);
	}
	
	public static String replaceNonPrintableChars(String inpString, String toChar) {
		// \p{C} covers control, format, private-use, surrogate and unassigned characters, so tabs
		// and newlines are replaced too.
		return inpString.replaceAll("\\p{C}", toChar);		
	}

	public static String replaceSpecialChars(String inpString, String toChar) {
		// Each listed character is replaced on its own, e.g. "a-b(c)" with " " gives "a b c ".
		return inpString.replaceAll("[.,+\\-\\\\'\\\"\\(\\)~!?%^$:;]", toChar);
	}

	public static String removeSpecialChars(String inpString) {
		return TextUtils.replaceSpecialChars(inpString, "");
	}
	
	public static String getValidFileName(String fileName) {
		// Strips one optional leading dot or reserved character and then any run of reserved ones.
		// An empty result throws, and after that all slashes are removed: "./a.txt" gives "a.txt",
		// while "///" throws.
		String newFileName = fileName.replaceAll("^[.\\\\/:*?\"<>|]?[\\\\/:*?\"<>|]*", "");
		if (newFileName.length() == 0) {
			throw new IllegalStateException("File Name " + fileName + " results in a empty fileName!");
		}
		return newFileName.replace("/", "").replace("\\", "");
	}

	public static Map<String, String> text2map(String text, String lineSeparator, String valueSeparator) {
		Map<String, String> result = new HashMap<>();
		if(text == null || text.isEmpty()) {
			return result;
		}				
		// lineSeparator is a regex. A line whose separator is missing or at index 0 is stored
		// whole with a null value, and later duplicate keys overwrite earlier ones: "a = 1\nb"
		// gives a→"1" and b→null.
		Stream.of(text.split(lineSeparator)).filter(Objects::nonNull).forEach(line -> {
			int pos = line.indexOf(valueSeparator);
			if(pos > 0){
				String fieldName = line.substring(0, pos).trim();
				String fieldValue = line.substring(pos+valueSeparator.length()).trim();
				result.put(fieldName, fieldValue);
			}else{
				result.put(line, null);
			}
		});
		return result;
	}
	
	public static String prepareTextForSearch(String text) {
		if(text == null){
			return null;
		}
		text = CommonUtils.toLowerCase(html2text(text));
		text =TextUtils.replaceNonPrintableChars(text, " ");
		text = TextUtils.replaceSpecialChars(text, " ");
		// For example, "foo,  bar!" after lowercasing ends as "foo bar".
		return text.trim().replaceAll(" +", " ").toLowerCase();
		
	}

}
