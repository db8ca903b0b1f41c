/*
 * Null-tolerant static string helpers; the private constructor prevents creating instances.
 */
package com.pelroza.utils;

public class StringUtils
{
    private StringUtils()
    {
    }

    public static boolean isEmpty(String text)
    {
        return text==null || text.length()==0;
    }

    public static String trimString(String text)
    {
        return text!=null ? text.trim() : null;
    }
}
