package ru.ip.server.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataUnitUtils {
    private DataUnitUtils() {}

    /**
     * Binary multiples, for example MB_IN_BYTES = 1,048,576.
     */
    public static final Long KB_IN_BYTES = 1024L;
    public static final Long MB_IN_BYTES = KB_IN_BYTES * 1024L;
    public static final Long GB_IN_BYTES = MB_IN_BYTES * 1024L;
    public static final Long TB_IN_BYTES = GB_IN_BYTES * 1024L;

    /**
     * Decimal multiples, for example MIB_IN_BYTES = 1,000,000.
     */
    public static final Long KIB_IN_BYTES = 1000L;
    public static final Long MIB_IN_BYTES = KIB_IN_BYTES * 1000L;
    public static final Long GIB_IN_BYTES = MIB_IN_BYTES * 1000L;
    public static final Long TIB_IN_BYTES = GIB_IN_BYTES * 1000L;

    /*
     * Convert memory size specified as string, into bytes.
     * Supported format: digits, plus optional unit of up to three letters
     * starting with one of B, K, M, G, T, P, E, Z, Y.
     * No letter means bytes. Base multiplier is 1024, or 1000 if the unit contains I.
     * Null or empty string gives -1.
     *
     * @param memorySize String
     * @return Long
     */
    public static long memoryStringToBytes(String memorySize) {
        // -1 marks "not specified", so it cannot be confused with a real size of zero.
        if (memorySize == null || memorySize.isEmpty()) {
            return -1;
        }
        //Remove spaces from string
        String memorySizeNoSpaces = memorySize.replace(" ", "");
        // One number with optional sign
        if (CastUtils.isNumberContent(memorySizeNoSpaces)) {
            return CastUtils.getLongValue(memorySizeNoSpaces);
        }
        //Set of machinics to parse memory
        Pattern pattern = Pattern.compile("^([+\\-]?\\d+)([a-zA-Z]{0,3})$");
        String units = "BKMGTPEZY";

        //regex groups & matcher
        Matcher matcher = pattern.matcher(memorySizeNoSpaces);
        if (matcher.matches()) {
            long size = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2).toUpperCase();
            int bytesSize = unit.contains("I") ? 1000 : 1024;
            // The position of the unit's first letter is the power: "2MB" gives 2 * 1024^2 =
            // 2,097,152, and a lone "B" gives power 0.
            int power = units.indexOf(unit.charAt(0));
            return CastUtils.getLongValue(size * Math.pow(bytesSize, power));
        }

        //doesn't match regex -> some error here
        throw new IllegalArgumentException("String '" + memorySize + "'  is not a memory size");
    }
}
