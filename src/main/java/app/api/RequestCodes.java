/*
 * Distinct codes 101 to 105 that an ActivityResult requestCode can be matched against.
 */
package app.api;

public class RequestCodes {
    public static int requestContact = 101;
    public static int requestFile = 102;
    public static int requestCamera = 103;
    public static int requestLocation = 104;
    public static int requestStorage = 105;
}
