package cn.bd.wap.utils.gson;

import java.math.BigDecimal;

/**
 * The string checks and the number format that JsonUtils applies to map values.
 */
public class StringHelper {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * True for a string that parses as a decimal number, such as "10", "-2.50" or "1e3".
     */
    public static boolean isNumber(String value) {
        if (isEmpty(value)) return false;
        try {
            new BigDecimal(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Writes a number in one plain form without trailing zeros: "1.00" gives "1", "2.50" gives
     * "2.5", "1e3" gives "1000".
     */
    public static String getFormatAmount_(String value) {
        return new BigDecimal(value).stripTrailingZeros().toPlainString();
    }
}
