/*
 * Static helpers used across the server for null-tolerant string handling, emptiness and equality
 * checks, comparisons, collection cleanup, random values and rounding. Most methods accept null
 * and return a neutral result instead of throwing. The isEmpty and isSame methods are the shared
 * core: the emptySub, isSameEmpty, removeItem, removeItems and the dedup methods all build on
 * them. The comparison helpers route through the private Optional-returning checks at the end,
 * where a present value settles the answer early and an empty Optional lets the real comparison
 * run. One SecureRandom instance is shared by every random-value method.
 */
package ru.ip.server.utils;

import com.google.common.base.CaseFormat;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.audit.HistoryUtils;
import ru.ip.server.presentation.DisplayUserSettings;
import ru.ip.server.security.Role;
import ru.ip.server.security.Session;

/**
 * Holds only static methods, and the private constructor keeps it from being instantiated.
 */
public class CommonUtils {
    /**
     * Shared by getRandomUUIDAsString, randInteger and randString.
     */
    private static final SecureRandom random = new SecureRandom();

    private CommonUtils() {
    }

    /**
     * Seconds are scaled to milliseconds, so an addTimeSec of 90 moves the timestamp forward by
     * 90000 ms.
     */
    public static Timestamp addTime(Timestamp time1, Long addTimeSec) {
        return new Timestamp(time1.getTime() + 1000 * addTimeSec);
    }

    /**
     * Splits before each upper-case letter and capitalises each piece of two or more characters.
     * For example, "firstName" becomes ["first", "Name"] and then "First Name". Single-character
     * pieces are kept as they are, so "userID" gives "User I D". A null input gives an empty
     * string.
     */
    public static String camelCaseToCaption(String inputName) {
        ArrayList<String> captionList = new ArrayList<>();
        if (inputName != null) {
            String[] nameParts = inputName.split("(?=\\p{Lu})");
            for (String namePart : nameParts) {
                if (namePart != null && !namePart.isEmpty()) {
                    if (namePart.length() > 1) {
                        captionList.add(namePart.substring(0, 1).toUpperCase() + namePart.substring(1).toLowerCase());
                    } else {
                        captionList.add(namePart);
                    }
                }
            }
        }
        return StringUtils.join(captionList, " ");
    }

    /**
     * Strings with no lower-case letters are returned unchanged, so an already converted
     * "FIRST_NAME" stays as it is. "firstName" becomes "FIRST_NAME" through Guava's CaseFormat.
     */
    public static String camelCaseToUnderScore(@Nullable String inputName) {
        if (inputName != null && hasLowerCase(inputName)) {
            return CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, inputName);
        }
        return inputName;
    }

    /**
     * Matches on the exact runtime class name, so subclasses do not match. A Timestamp is a Date
     * subclass, yet isDate returns false for it. A null value always gives false.
     */
    public static Boolean checkType(Object value, Class<?> clazz) {
        String valueType = getType(value);
        return valueType != null && valueType.equals(clazz.getName());
    }

    /**
     * Two nulls count as equal. Exactly one null throws IllegalArgumentException, which is why the
     * isLess and isMore family screens that case out first.
     */
    public static Integer compare(Comparable val1, Comparable val2) {
        if (val1 == null && val2 == null) {
            return 0;
        } else if (val1 != null && val2 != null) {
            return val1.compareTo(val2);
        } else {
            throw new IllegalArgumentException("Невозможно выполнить сравнение со значением null");
        }
    }

    /**
     * Doubles each single quote, turning O'Brien into O''Brien.
     */
    public static String escapeSql(String str) {
        if (str == null) {
            return null;
        }
        return StringUtils.replace(str, "'", "''");
    }

    public static Timestamp getCurrentTimestamp() {
        java.util.Date date = new java.util.Date();
        return new Timestamp(date.getTime());
    }

    public static String getCurrentTimestampAsString() {
        return getCurrentTimestampAsString("yyyy-MM-dd");
    }

    /**
     * Uses a new formatter on every call, in the JVM default time zone.
     */
    public static String getCurrentTimestampAsString(String dateFormat) {
        SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormat);
        Date now = new Date();
        return sdfDate.format(now);
    }

    public static String getFileExtension(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }

    /**
     * Builds the UUID straight from two random longs and returns it in the usual hyphenated hex
     * form.
     */
    public static String getRandomUUIDAsString() {
        return (new UUID(random
                .nextLong(), random.nextLong())
        ).toString();
    }

    public static String getType(Object value) {
        if (value == null) {
            return null;
        } else {
            return value.getClass().getName();
        }
    }

    /**
     * Detects lower-case letters by comparing the string with its upper-cased form. A string with
     * no letters, such as "123", gives false.
     */
    public static Boolean hasLowerCase(String inpStr) {
        if (inpStr == null) {
            return false;
        }
        return !inpStr.equals(inpStr.toUpperCase());
    }

    public static Boolean hasUpperCase(String inpStr) {
        if (inpStr == null) {
            return false;
        }
        return !inpStr.equals(inpStr.toLowerCase());
    }

    public static Boolean isBoolean(Object value) {
        return checkType(value, Boolean.class);
    }

    public static Boolean isDate(Object value) {
        return checkType(value, Date.class);
    }

    public static Boolean isDouble(Object value) {
        return checkType(value, Double.class);
    }

    public static Boolean notEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * Uses the type's own isEmpty for the entity, session, role and display-settings types. Any
     * other non-null object, including numbers, is never empty.
     */
    public static Boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof String) {
            return ((String) value).isEmpty();
        } else if (value instanceof EntityDTO) {
            return ((EntityDTO) value).isEmpty();
        } else if (value instanceof Collection) {
            return ((Collection) value).isEmpty();
        } else if (value instanceof Map) {
            return MapUtils.isEmpty((Map) value);
        } else if (value instanceof Session) {
            return ((Session) value).isEmpty();
        } else if (value instanceof Role) {
            return ((Role) value).isEmpty();
        } else if (value instanceof DisplayUserSettings) {
            return ((DisplayUserSettings) value).isEmpty();
        } else {
            return false;
        }
    }

    /**
     * "undefined" must match exactly, while "null" matches in any case, so "NULL" counts as empty.
     */
    public static Boolean isEmptyOrUndefined(String stringValue) {
        return isEmpty(stringValue) || "undefined".equals(stringValue) || "null".equalsIgnoreCase(stringValue);
    }

    public static Boolean isInteger(Object value) {
        return checkType(value, Integer.class);
    }

    /**
     * If exactly one side is null the answer is false. Two nulls compare as 0, so isLess(null,
     * null) is false.
     */
    public static <T> Boolean isLess(Comparable<T> val1, Comparable<T> val2) {
        return checkAnyNotNull(val1, val2).orElseGet(() -> compare(val1, val2) < 0);
    }

    /**
     * Period ordering is delegated to CalendarUtils.comparePeriod.
     */
    public static boolean isLess(Period val1, Period val2) {
        int compareResult = CalendarUtils.comparePeriod(val1, val2);
        return compareResult < 0;
    }

    /**
     * Two nulls give true here because compare returns 0, while a single null gives false.
     */
    public static <T> Boolean isLessOrEqual(Comparable<T> val1, Comparable<T> val2) {
        return checkAnyNotNull(val1, val2).orElseGet(() -> compare(val1, val2) <= 0);
    }

    public static boolean isLessOrEqual(Period val1, Period val2) {
        int compareResult = CalendarUtils.comparePeriod(val1, val2);
        return compareResult <= 0;
    }

    public static <T> Boolean isMore(Comparable<T> val1, Comparable<T> val2) {
        return checkAnyNotNull(val1, val2).orElseGet(() -> compare(val1, val2) > 0);
    }

    public static Boolean isMore(Period val1, Period val2) {
        int compareResult = CalendarUtils.comparePeriod(val1, val2);
        return compareResult > 0;
    }

    public static <T> Boolean isMoreOrEqual(Comparable<T> val1, Comparable<T> val2) {
        return checkAnyNotNull(val1, val2).orElseGet(() -> compare(val1, val2) >= 0);
    }

    public static Boolean isMoreOrEqual(Period val1, Period val2) {
        int compareResult = CalendarUtils.comparePeriod(val1, val2);
        return compareResult >= 0;
    }

    /**
     * Two entity DTOs are compared with their isEquals instead of equals. A null paired with a
     * non-null is never the same.
     */
    public static <T> Boolean isSame(T val1, T val2) {
        if (val1 == null && val2 == null) {
            return true;
        } else if (val1 != null && val2 != null) {
            if (val1 instanceof EntityDTO && val2 instanceof EntityDTO) {
                return ((EntityDTO) val1).isEquals((EntityDTO) val2);
            }
            return val1.equals(val2);
        } else {
            return false;
        }
    }

    /**
     * Both values are first converted to the data type named by comparingType, so differently
     * typed values can still match after conversion.
     */
    public static <T> Boolean isSame(T val1, T val2, String comparingType) {
        SystemDataType dataType = SystemDataType.fromString(comparingType);
        return isSame(CastUtils.toType(val1, dataType), CastUtils.toType(val2, dataType));
    }

    public static <T> Boolean isSame(T val1, T val2, SystemDataType dataType) {
        return isSame(CastUtils.toType(val1, dataType), CastUtils.toType(val2, dataType));
    }

    /**
     * Any two empty values count as the same, so null and "" match, and so do an empty list and
     * null.
     */
    public static <T> Boolean isSameEmpty(T val1, T val2) {
        if (isEmpty(val1) && isEmpty(val2)) {
            return true;
        }
        if (!isEmpty(val1) && !isEmpty(val2)) {
            return val1.equals(val2);
        }
        return false;
    }

    public static Boolean isString(Object value) {
        return checkType(value, String.class);
    }

    public static Boolean isTimestamp(Object value) {
        return checkType(value, Timestamp.class);
    }

    public static <T> T nullSub(T val1, T val2) {
        if (val1 != null) {
            return val1;
        } else {
            return val2;
        }
    }

    /**
     * Falls back to val2 when val1 is empty by isEmpty, not only when it is null. For example,
     * emptySub("", "x") gives "x".
     */
    public static <T> T emptySub(T val1, T val2) {
        if (!isEmpty(val1)) {
            return val1;
        } else {
            return val2;
        }
    }

    /**
     * Prints the current call stack to standard error through a throwaway exception.
     */
    public static void printStackTrace() {
        Exception e = new Exception();
        e.printStackTrace();
    }

    /**
     * ImmutableSet keeps the first occurrence of each element in encounter order. Guava's
     * immutable collections reject null elements. A null input yields a mutable ArrayList, while
     * every other input yields an immutable list.
     */
    public static <T> List<T> removeDuplicates(Collection<T> inpCollection) {
        if (inpCollection == null) {
            return new ArrayList<T>();
        }
        return ImmutableSet.copyOf(inpCollection).asList();
    }

    /**
     * Returns true as soon as an element has already been seen; an empty collection gives false.
     */
    public static <T> boolean checkDuplicates(Collection<T> items) {
        Set<T> scannedItems = new HashSet<>();
        for (T item : items) {
            if (scannedItems.contains(item)) {
                return true;
            }
            scannedItems.add(item);
        }
        return false;
    }

    public static <T> ImmutableList<T> removeNulls(Collection<T> inpCollection) {
        if (inpCollection == null) {
            return ImmutableList.copyOf(Collections.emptyList());
        }
        return ImmutableList.copyOf(Iterables.filter(inpCollection, Objects::nonNull));
    }

    public static <T> ImmutableList<T> removeEmptyItems(Collection<T> inpCollection) {
        if (inpCollection == null) {
            return ImmutableList.copyOf(Collections.emptyList());
        }
        return ImmutableList.copyOf(inpCollection.stream().filter(v -> !isEmpty(v)).collect(Collectors.toList()));
    }

    /**
     * distinct() keeps the first occurrence in stream order and relies on equals and hashCode.
     */
    public static <T> List<T> removeNullsAndDuplicates(Collection<T> inpCollection) {
        if (inpCollection == null || inpCollection.isEmpty()) {
            return new ArrayList<>();
        }
        return inpCollection.stream()
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Records are keyed as "entityTypeId:id", and the first record with each key is kept. For
     * example, type 5 and id 42 give "5:42", while an empty type id gives "unknown:42". Empty
     * records are skipped. The key lookup scans a list, so the cost grows quadratically with input
     * size.
     */
    public static List<EntityDTO> removeNullsAndDuplicatesById(Collection<EntityDTO> recordList) {
        if (isEmpty(recordList))
            return new ArrayList<>();
        List<String> keys = new ArrayList<>();
        List<EntityDTO> resultList = new ArrayList<>();
        recordList.stream()
                .filter(r -> !isEmpty(r))
                .forEach(r -> {
                    String key = emptySub(r.getEntityTypeId(), "unknown") + ":" + r.getId();
                    if (!keys.contains(key)) {
                        keys.add(key);
                        resultList.add(r);
                    }
                });
        return resultList;
    }

    /**
     * Works the same way as removeNullsAndDuplicatesById, but the second half of the key is the
     * string value of fieldName.
     */
    public static List<EntityDTO> removeNullsAndDuplicatesByField(Collection<EntityDTO> recordList, String fieldName) {
        if (isEmpty(recordList))
            return new ArrayList<>();
        if (fieldName == null) {
            throw new IllegalArgumentException("removeNullsAndDuplicatesByField fieldName can't be null, or use removeNullsAndDuplicatesById method");
        }
        List<String> keys = new ArrayList<>();
        List<EntityDTO> resultList = new ArrayList<>();
        recordList.stream()
                .filter(r -> !isEmpty(r))
                .forEach(r -> {
                    String key = emptySub(r.getEntityTypeId(), "unknown") + ":" + r.getAsString(fieldName);
                    if (!keys.contains(key)) {
                        keys.add(key);
                        resultList.add(r);
                    }
                });
        return resultList;
    }

    /**
     * Any null argument returns inpStr untouched instead of throwing.
     */
    public static String replaceIfNotNull(String inpStr, String fromStr, String toStr) {
        if (inpStr == null || fromStr == null || toStr == null) {
            return inpStr;
        }
        return inpStr.replace(fromStr, toStr);
    }

    /**
     * fromStr is treated as a regular expression and toStr as a replacement pattern, so characters
     * such as "." or "$" carry their regex meaning.
     */
    public static String replaceAllIfNotNull(String inpStr, String fromStr, String toStr) {
        if (inpStr == null || fromStr == null || toStr == null) {
            return inpStr;
        }
        return inpStr.replaceAll(fromStr, toStr);
    }


    public static <T> int size(Collection<T> objArray) {
        return objArray != null ? objArray.size() : 0;
    }

    public static <T, V> int size(Map<T, V> inpMap) {
        return inpMap != null ? inpMap.size() : 0;
    }

    public static int size(String inpString) {
        return inpString != null ? inpString.length() : 0;
    }

    public static <T> int size(T[] inpArray) {
        return inpArray != null ? inpArray.length : 0;
    }

    public static <K, V extends Comparable<? super V>> Map<K, V> sortMapByValue(Map<K, V> map) {
        return sortMapByValue(map, false);
    }

    /**
     * Values are ordered by their string form from CastUtils, not by compareTo. So 10 sorts before
     * 9 because "10" < "9". Null strings sort as "". The sort is stable, so ties keep the map's
     * iteration order. isDesc only flips the sign of each comparison.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortMapByValue(Map<K, V> map, boolean isDesc) {
        int directionFactor = isDesc ? -1 : 1;
        List<Map.Entry<K, V>> list = new ArrayList<>(map.entrySet());
        list.sort((o1, o2) -> {
            String sv1 = nullSub(CastUtils.getStringValue(o1.getValue()), "");
            String sv2 = nullSub(CastUtils.getStringValue(o2.getValue()), "");
            return directionFactor * sv1.compareTo(sv2);
        });

        // A LinkedHashMap is needed to keep the sorted order in the returned map.
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * If the string is shorter than fnPos, the whole string is returned and stPos is ignored. For
     * example, substring("ab", 0, 3) gives "ab", while substring("abcdef", 0, 3) gives "abc".
     */
    public static String substring(String inpString, Integer stPos, Integer fnPos) {
        if (inpString == null) {
            return null;
        }
        if (inpString.length() < fnPos) {
            return inpString;
        } else {
            return inpString.substring(stPos, fnPos);
        }
    }

    public static String toLowerCase(String str) {
        if (str != null) {
            return str.toLowerCase();
        }
        return null;
    }


    public static String toUpperCase(String str) {
        if (str != null) {
            return str.toUpperCase();
        }
        return null;
    }

    /**
     * System case is lower case, so keys normalised here compare case-insensitively.
     */
    public static String toSystemCase(String str) {
        return toLowerCase(str);
    }

    /**
     * Keys that differ only in case collapse to one entry, and whichever comes later in the
     * input's iteration order wins. The returned HashMap has no defined order.
     */
    public static Map<String, Object> toSystemCaseMap(Map<String, Object> inpMap) {
        Map<String, Object> resMap = new HashMap<>();
        if (inpMap != null) {
            inpMap.forEach((k, v) -> resMap.put(toSystemCase(k), v));
        }
        return resMap;
    }

    /**
     * Both bounds are inclusive. For min 1 and max 6, nextInt(6) yields 0..5, and adding 1 gives
     * 1..6.
     */
    public static Integer randInteger(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * characters must not be empty, because nextInt(0) throws IllegalArgumentException.
     */
    public static String randString(String characters, int length) {
        char[] text = new char[length];
        for (int i = 0; i < length; i++) {
            text[i] = characters.charAt(random.nextInt(characters.length()));
        }
        return new String(text);
    }

    public static String randString(int length) {
        String characters = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890";
        return randString(characters, length);
    }

    /**
     * Matching uses isSame, so entity DTOs are removed when isEquals matches, and every matching
     * element is removed, not just the first. The collection must support removeIf.
     */
    public static <T> void removeItem(Collection<T> inpCollection, T item) {
        if (isEmpty(inpCollection)) {
            return;
        }
        inpCollection.removeIf(currentElement -> isSame(currentElement, item));

    }

    public static <T> void removeItems(Collection<T> inpCollection, Collection<T> toRemove) {
        if (isEmpty(inpCollection) || isEmpty(toRemove)) {
            return;
        }
        toRemove.forEach(item -> {
            inpCollection.removeIf(currentElement -> isSame(currentElement, item));
        });
    }

    /**
     * Null-safe wrapper: null stays null.
     */
    public static String trim(String toTrim) {
        if (toTrim == null) {
            return null;
        }
        return toTrim.trim();
    }

    /**
     * sepChar is a regular expression, and trailing empty pieces are dropped by String.split. A
     * non-null input returns a fixed-size list, while null returns an empty mutable list.
     */
    public static List<String> split(String strToSplit, String sepChar) {
        List<String> result = new ArrayList<>();
        if (strToSplit != null) {
            result = Arrays.asList(strToSplit.split(sepChar));
        }
        return result;
    }


    public static <T> String join(Collection<T> collection, String joinChar) {
        return StringUtils.join(collection, joinChar);
    }

    public static int getPositiveHash(String str) {
        return Math.abs(str.hashCode());
    }

    public static String join(String[] sArray, String joinChar) {
        return StringUtils.join(sArray, joinChar);
    }

    public static String join(Object[] oArray, String joinChar) {
        return StringUtils.join(oArray, joinChar);
    }

    /**
     * Two nulls are equal, and a single null is never equal to anything.
     */
    public static boolean equalsIgnoreCase(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return true;
        } else if (s1 != null && s2 != null) {
            return s1.equalsIgnoreCase(s2);
        } else {
            return false;
        }
    }

    /**
     * Names match case-insensitively, so "half_up" finds HALF_UP. If no constant matches, the
     * exception message lists all valid names.
     */
    public static <T extends Enum<?>> T searchEnumItemByName(Class<T> enumClass, String name) {
        for (T item : enumClass.getEnumConstants()) {
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }
        String errorMsg = enumClass.getSimpleName() + " with name " + name + " not found." +
                " Valid items: " + Arrays.stream(enumClass.getEnumConstants()).map(Enum::name).collect(Collectors.joining(", "));
        throw new IllegalArgumentException(errorMsg);
    }

    /**
     * Going through Double.toString keeps the decimal digits as printed. For example, 2.345
     * becomes BigDecimal "2.345" and rounds HALF_UP to 2.35, whereas the exact binary value of
     * 2.345 lies just below it.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * The rounding mode is looked up by name through searchEnumItemByName, and an unknown name
     * throws IllegalArgumentException.
     */
    public static double round(double value, int places, String roundingModeName) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, CommonUtils.searchEnumItemByName(RoundingMode.class, roundingModeName));
        return bd.doubleValue();
    }

    public static void moveHistory(Integer entityTypeId) {
        HistoryUtils.moveEntityTypeHistoryToIndividualHistoryTable(entityTypeId);
    }

    /**
     * Both bounds are inclusive; compareTo(...) < 1 means at most 0. A null value, or both bounds
     * null, gives false, and a single null bound leaves that side open. For example, 5 with bounds
     * 1 and 5 is in range.
     */
    public static Boolean checkInRange(Comparable val, Comparable lower, Comparable upper) {
        if (val == null || (lower == null && upper == null))
            return false;

        if (lower == null) {          // only upper is available
            return val.compareTo(upper) < 1;
        }
        if (upper == null) {          // only lower is available
            return val.compareTo(lower) >= 0;
        }
        // has both
        return lower.compareTo(val) <= 0 && val.compareTo(upper) < 1;

    }

    /**
     * Only null triggers the ValidationException; empty strings or collections pass through.
     */
    public static <T> T getOrThrowException(T value, String exceptionMessage) {
        return Optional.ofNullable(value)
                .orElseThrow(() -> new ValidationException(exceptionMessage));
    }

    /**
     * Each newline, carriage return, tab or horizontal whitespace character becomes one space, and
     * the ends are trimmed. Runs are not collapsed, so "a\n\nb" becomes "a  b".
     */
    public static String normalizeName(String name) {
        if (isEmpty(name)) {
            return name;
        }
        return name.replaceAll("[\n\r\t\\h]", " ").trim();
    }

    /**
     * A new, longer array is returned, so callers must use the return value rather than their
     * original reference.
     */
    public static <T> T[] addItemToArray(T[] baseArray, T newItem) {
        if (baseArray == null) {
            throw new IllegalArgumentException("addItemToArray: baseArray can't be null");
        }
        int size = baseArray.length;
        baseArray = Arrays.copyOf(baseArray, size + 1);
        baseArray[size] = newItem;
        return baseArray;
    }

    /**
     * Sizes are compared before nulls are filtered, then compared again after filtering. For
     * example, [1, null] and [1, 2] pass the first check but fail the second. The non-null copies
     * are sorted and compared pairwise with isSame.
     */
    public static <T extends Comparable<? super T>> boolean compareCollectionsIgnoreOrder(Collection<T> collection1, Collection<T> collection2) {
        if (collection1 == null && collection2 == null) return true;
        if (collection1 == null || collection2 == null || size(collection1) != size(collection2)) return false;

        List<T> copy1 = collection1.stream().filter(Objects::nonNull).collect(Collectors.toList());
        List<T> copy2 = collection2.stream().filter(Objects::nonNull).collect(Collectors.toList());

        if (size(copy1) != size(copy2)) return false;
        else {
            Collections.sort(copy1);
            Collections.sort(copy2);

            for (int i = 0; i < copy1.size(); i++)
                if (!isSame(copy1.get(i), copy2.get(i))) return false;

            return true;
        }
    }

    /**
     * Returns false if either string is null or empty, so startsWith("abc", "") is false. Two
     * non-empty strings use String.startsWith.
     */
    public static boolean startsWith(String mainString, String partialString) {
        return checkAnyNotEmpty(mainString, partialString).orElseGet(() -> mainString.startsWith(partialString));
    }

    /**
     * Applies the same null and empty rules as startsWith before calling String.contains.
     */
    public static boolean contains(String mainString, String partialString) {
        return checkAnyNotEmpty(mainString, partialString).orElseGet(() -> mainString.contains(partialString));
    }

    /**
     * Applies the same null and empty rules as startsWith before calling String.endsWith.
     */
    public static boolean endsWith(String mainString, String partialString) {
        return checkAnyNotEmpty(mainString, partialString).orElseGet(() -> mainString.endsWith(partialString));
    }

    /**
     * Works in three stages: exactly one null gives false, then two nulls give false, and only two
     * non-empty strings leave the Optional empty. An empty Optional lets the caller's orElseGet
     * run the real string test.
     */
    private static Optional<Boolean> checkAnyNotEmpty(String val1, String val2) {
        // false, если хотя бы одна строка null или пустая; иначе пустой Optional
        return Optional.of(checkAnyNotNull(val1, val2))
                .filter(Optional::isPresent)
                .orElseGet(() -> Optional.of(checkBothNotNull(val1, val2))
                        .filter(Optional::isPresent)
                        .orElseGet(() -> {
                            // Reached only when both strings are non-null, so calling isEmpty here
                            // cannot throw.
                            if ((!val1.isEmpty()) && (!val2.isEmpty())) {
                                return Optional.empty();
                            }
                            return Optional.of(false);
                        }));
    }

    /**
     * Despite the name, this returns false when exactly one value is null. When both are null or
     * both are set it stays empty, and the comparison decides.
     */
    private static <T> Optional<Boolean> checkAnyNotNull(Comparable<T> val1, Comparable<T> val2) {
        if ((Objects.isNull(val1) && Objects.nonNull(val2)) || (Objects.isNull(val2) && Objects.nonNull(val1))) {
            return Optional.of(false);
        }
        return Optional.empty();
    }

    /**
     * Gives false only when both values are null.
     */
    private static <T> Optional<Boolean> checkBothNotNull(Comparable<T> val1, Comparable<T> val2) {
        if ((Objects.isNull(val1) && Objects.isNull(val2))) {
            return Optional.of(false);
        }
        return Optional.empty();
    }
}
