/*
 * Stand-in for the support library's android.support.v4.util.ArraySet: a Set, kept by the JDK's
 * LinkedHashSet.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

public class ArraySet<E> extends LinkedHashSet<E> {
}
