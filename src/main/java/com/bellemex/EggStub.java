/*
 * Declares an empty public class with no fields or methods.
 */
package com.bellemex;

public class EggStub {
}
