package com.ats.resulthboss.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Classe com métodos utilitarios para {@link Number}
 */
public class NumberUtil {
	
	private NumberUtil() {
	}

	/**
	 * Formata um determinado número segundo a mascara fornecida, ou '' caso o
	 * número seja <code>null</code>
	 */
	public static String format(String mascara, Double n) {
		// A null number gives "", never "0,00".
		return n == null ? "" : FORMATOS_MASCARAS.get().getUnchecked(mascara).format(n);
	}

	/**
	 * Formata um número utilizando a mascara <code>#,##0.00</code>
	 */
	public static String formatMoney(Double n) {
		return format("#,##0.00", n);
	}

	/**
	 * Métado utilitario para definir um valor padrão (<code>0.00</code>) caso o
	 * valor seja <code>null</code>
	 */
	public static double defaultDouble(Number n) {
		return n == null ? 0.00 : n.doubleValue();
	}

	/**
	 * DecimalFormat is not thread-safe, so each thread keeps its own cache of formats per mask.
	 * The cache is unbounded.
	 */
	private static final ThreadLocal<LoadingCache<String, NumberFormat>> FORMATOS_MASCARAS = new ThreadLocal<LoadingCache<String, NumberFormat>>() {
		@Override
		protected LoadingCache<String, NumberFormat> initialValue() {
			return CacheBuilder.newBuilder().build(new CacheLoader<String, NumberFormat>() {
				@Override
				public NumberFormat load(String mascara) throws Exception {
					// pt-BR uses '.' for grouping and ',' for decimals. Example:
					// formatMoney(1234.5) gives "1.234,50".
					DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(new Locale("pt", "BR"));
					format.applyPattern(mascara);
					return format;
				}
			});
		}
	};
}
