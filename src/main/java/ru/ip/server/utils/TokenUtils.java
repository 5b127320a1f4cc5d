/*
 * Finds bracketed tokens such as [name] in template strings and replaces them with formatted
 * values. getTokensByPattern scans with one of three regexes and strips each match's brackets, and
 * replaceTokens feeds the simple tokens it finds back into replaceToken. Calculated tokens are run
 * as Java expressions through JavaInterpreter against a ServerDTO built from the current and old
 * records. Field tokens read a display value from one of those two records. Every value goes
 * through getTokenDisplayValue, which uses " - " as the substitute for a null formatted value.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.presentation.DataFormatSettings;

public class TokenUtils {

	/**
	 * Allows letters, digits, dot, semicolon, colon and underscore between brackets, so "[a.b;c]"
	 * matches; the field pattern below is the same without ';' and ':'.
	 */
	private static final Pattern SIMPLE_TOKEN_REGEX = Pattern.compile("\\[[a-zA-Z0-9\\.;:_]+\\]");
	private static final Pattern FIELD_TOKEN_REGEX = Pattern.compile("\\[[a-zA-Z0-9\\._]+\\]");
	/**
	 * A name, then one "(", arguments that may hold lowercase Cyrillic, spaces, quotes, commas,
	 * slashes, '&' and inner parentheses, then ")]", e.g. "[sum(a, b)]".
	 */
	public final static String CALCULATED_TOKEN_REGEX = "\\[[a-zA-Z0-9\\._]+[(]{1}[&a-zA-Zа-я0-9\\.,;_ \"()/]*[)]{1}\\]";
	private final static Pattern CALCULATED_TOKEN_PATTERN = Pattern.compile(CALCULATED_TOKEN_REGEX);	

	private TokenUtils(){}

	public static List<String> getSimpleTokens(String templateString){
		return getTokensByPattern(templateString, SIMPLE_TOKEN_REGEX);
	}

	public static List<String> getFieldTokens(String templateString){
		return getTokensByPattern(templateString, FIELD_TOKEN_REGEX);
	}

	public static List<String> getCalculationTokens(String templateString){
		return getTokensByPattern(templateString, CALCULATED_TOKEN_PATTERN);
	}

	/**
	 * Gives an empty list, never null, for null input; matches come in left-to-right order with
	 * duplicates kept, and each loses its first and last character, so "[a.b]" yields "a.b".
	 */
	public static List<String> getTokensByPattern(String tokenizedString, Pattern pattern){
		List<String> tokens = new ArrayList<String>();

		if(tokenizedString==null || pattern == null) {
			return tokens;
		}

		final Matcher matcher = pattern.matcher(tokenizedString);
		while( matcher.find() ){
			String token = matcher.group(0);
			tokens.add( token.substring(1, (token.length() - 1)) );
		}
		return tokens;
	}

	public static String replaceToken(String templateString, String tokenName, Object tokenValue){
		// The name becomes part of a case-insensitive regex, so [Total] and [TOTAL] are both
		// replaced; quoteReplacement keeps '$' and '\' in the value literal.
		return templateString.replaceAll("(?i)\\[" + tokenName + "\\]", Matcher.quoteReplacement(getTokenDisplayValue(tokenValue)));
	}

	public static String replaceTokens(String templateString, Map<String, Object> tokenMap){
		if(templateString==null)
			return null;

		// Tokens are collected once up front; a repeated name makes replaceToken run again after
		// the first pass has already replaced every occurrence. With a null map every token gets
		// the display value of null.
		List<String> tokens = getSimpleTokens(templateString);

		for(String token : tokens){
			if(tokenMap != null)
				templateString = replaceToken(templateString, token, tokenMap.get(token));
			else
				templateString = replaceToken(templateString, token, null);
		}
		return templateString;
	}

	public static String getTokenDisplayValue(Object val){
		return CommonUtils.nullSub(ru.ip.server.presentation.DataFormatUtils.formatValue(val), " - ");
	}

	public static String getTokenDisplayValue(Object val, DataFormatSettings formatSettings){
	    return CommonUtils.nullSub(ru.ip.server.presentation.DataFormatUtils.formatValue(val, formatSettings), " - ");
	}

	public static String makeToken(String fieldName){
		return  "[" + fieldName + "]";
	}

	/**
	 * Removes every bracket anywhere in the string, so "[a]b]" gives "ab".
	 */
	public static String getTokenName(String token){
		if(CommonUtils.isEmpty(token)) return null;
		return token.replace("[", "").replace("]", "");
	}

	/**
	 * The token text is spliced into the source "Object tokenValue = <token>;", and the variable
	 * tokenValue is read back after evaluation, turned into a string and then formatted.
	 */
	public static String getCalculatedTokenValue(String clToken, EntityDTO currentRecord, EntityDTO oldRecord) {
		if (CommonUtils.isEmpty(clToken))
			return " - ";
		ServerDTO serverDTO = new ServerDTO(currentRecord, oldRecord);
		String tokenValue = CastUtils.getStringValue(JavaInterpreter.evalBase("Object tokenValue = " + clToken + ";", serverDTO, "tokenValue"));
		return getTokenDisplayValue(tokenValue);
	}

	public static String getFieldTokenValue(String fieldToken, EntityDTO currentRecord, EntityDTO oldRecord) {
		String tokenValue = null;
		// This test must come first: "oldrecord.price" also contains "record.", and the else
		// branch would turn it into "oldprice".
		if (fieldToken.contains("oldrecord.")){ // значение поля в предыдущей записи
			tokenValue = oldRecord.getDisplayValue(fieldToken.replace("oldrecord.", ""));
		} else {
			tokenValue = currentRecord.getDisplayValue(fieldToken.replace("record.", ""));
		}
		return getTokenDisplayValue(tokenValue);
	}

	/**
	 * Counts net balance, so only a surplus of '[' gives true; "][" nets to zero and gives false.
	 */
	public static Boolean hasUnclosedBracket(String str) {
		if(str == null) {
			return false;
		}
		int openCnt = 0;
		for(char c : str.toCharArray()) {
			if(c=='[') {
				openCnt++;
			}
			if(c==']') {
				openCnt--;
			}
		}
		return openCnt>0;
	}

}
