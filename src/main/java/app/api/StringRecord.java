/*
 * Mutable holder for six strings, each null until assigned.
 */
package app.api;

public class StringRecord {
    public String value1;
    public String value2;
    public String value3;
    public String value4;
    public String value5;
    public String value6;
}
