/*
 * An empty final class that declares no fields or methods.
 */
package net.almelio.winterplay.utils;

public final class Comparators {
}
