package com.mivavio.stringmethods;

/**
 * String helpers for the comma separated sensor values.
 */
public class MivavioStringMethods {

    /**
     * Parses each string as a double, in order.
     */
    public static double[] StringArraytoDoubleArray(String[] strings) {
        double[] result = new double[strings.length];
        for(int i = 0; i < strings.length; i++)
            result[i] = Double.parseDouble(strings[i]);
        return result;
    }
}
