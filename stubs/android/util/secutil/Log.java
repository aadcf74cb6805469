/*
 * Stand-in for the vendor framework's android.util.secutil.Log, whose secD writes debug lines
 * meant for vendor builds. Each call is handed on to android.util.Log.
 */
package android.util.secutil;

public final class Log {

    private Log() {
    }

    public static int secD(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
