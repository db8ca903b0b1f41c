/*
 * An empty interface: it declares no constants or methods.
 */
package com.pelroza.utils;

public interface HttpConstants
{
}
