/*
 * Mutable holder for two strings, both null until assigned.
 */
package app.api;

public class StringPair {
    public String value1;
    public String value2;
}
