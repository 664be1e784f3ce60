/*
 * Parses short money strings with magnitude suffixes into doubles, and formats doubles back into
 * that short form. Parsing uses the shared suffixes map, while formatMoney keeps its own suffix
 * array; main only prints sample parses.
 */
package com.norsavo.phoenixshop.lib.common.utils.utility;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class MoneyFormatterUtil {

	private static final Map<String, Double> suffixes = new HashMap<>();

	static {
		suffixes.put("K", 1000.0);
		suffixes.put("M", 1000000.0);
		suffixes.put("B", 1000000000.0);
		suffixes.put("T", 1000000000000.0);
		suffixes.put("QD", 1000000000000000.0);
		suffixes.put("QN", 1000000000000000000.0);
		suffixes.put("SX", 1000000000000000000000.0);
		suffixes.put("SP", 1000000000000000000000000.0);
		suffixes.put("O", 1000000000000000000000000000.0);
		suffixes.put("N", 1000000000000000000000000000000.0);
	}

    /**
     * The input is trimmed and uppercased, and a matching suffix sets the multiplier and is cut
     * off. Commas are then removed before parsing, so "1,5B" becomes 15 × 1e9 = 1.5E10. Text with
     * no suffix keeps a multiplier of 1.
     */
    public static double convertToNumber(String input) {
        String trimmedInput = input.trim().toUpperCase();

        double multiplier = 1.0;

        for (Map.Entry<String, Double> entry : suffixes.entrySet()) {
            String suffix = entry.getKey();
            double value = entry.getValue();
            if (trimmedInput.endsWith(suffix)) {
                multiplier = value;
                trimmedInput = trimmedInput.substring(0, trimmedInput.length() - suffix.length());
                break;
            }
        }

        // A parse failure is rethrown as IllegalArgumentException quoting the original input.
        try {
            return Double.parseDouble(trimmedInput.replace(",", "")) * multiplier;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid number format: " + input);
        }
    }

	/**
	 * Divides by 1000 per step until the amount is below 1000 or the last suffix is reached. So
	 * 1234567 becomes 1.234567 after two steps and prints as "1.23M". Negative amounts are never
	 * divided, so -5000 prints as "-5,000".
	 */
	public static String formatMoney(double amount) {
		String[] suffixes = {"", "K", "M", "B", "T", "qd", "Qn", "sx", "sp", "O", "N"};
		int suffixIndex = 0;

		double reducedAmount = amount;

		while (reducedAmount >= 1000 && suffixIndex < suffixes.length - 1) {
			reducedAmount /= 1000.0;
			suffixIndex++;
		}

		DecimalFormat decimalFormat = new DecimalFormat("#,##0.##");
		String formattedAmount = decimalFormat.format(reducedAmount);

		return formattedAmount + suffixes[suffixIndex];
	}

    public static void main(String[] args) {
        System.out.println(convertToNumber("1,5B"));    // Output: 1.5E10
        System.out.println(convertToNumber("100T"));    // Output: 1.0E14
        System.out.println(convertToNumber("5QD"));     // Output: 5.0E15
        System.out.println(convertToNumber("2.5QN"));   // Output: 2.5E18
        System.out.println(convertToNumber("3.75SX"));  // Output: 3.75E21
        System.out.println(convertToNumber("12SP"));
        System.out.println(convertToNumber("9.99O"));
        System.out.println(convertToNumber("1N"));      // Output: 1.0E30
    }
}
