/*
 * Subtracts or multiplies two amounts through BigDecimal, so decimal strings keep their exact
 * value until the final conversion to double.
 */
package com.calrador.android;

import java.math.BigDecimal;

public class CommonUtils {

	/**
	 * Exact decimal arithmetic on two amounts: operation 2 gives first - second, 3 gives
	 * first * second; ("10.29", "100", 3) is exactly 1029.
	 */
	public static double performArithmeticCalculations(String first, String second, int operation) {
		BigDecimal a = new BigDecimal(first.trim());
		BigDecimal b = new BigDecimal(second.trim());
		switch (operation) {
		case 2:
			return a.subtract(b).doubleValue();
		case 3:
			return a.multiply(b).doubleValue();
		default:
			throw new IllegalArgumentException("operation " + operation);
		}
	}

	/**
	 * The doubles pass through String.valueOf, so 0.1 is read as the decimal 0.1 rather than its
	 * binary expansion.
	 */
	public static double performArithmeticCalculations(double first, double second, int operation) {
		return performArithmeticCalculations(String.valueOf(first), String.valueOf(second), operation);
	}
}
