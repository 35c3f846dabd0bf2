package com.valsalia.engine;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class Evaluator {
	public static boolean test(Object a0, int a1, Object a2) { throw new UnsupportedOperationException(); }
	public static Object evaluate(Object a0, int a1, Object a2) { throw new UnsupportedOperationException(); }
	public static Object convert(Object a0, Object a1, boolean a2, String a3) { throw new UnsupportedOperationException(); }
}
