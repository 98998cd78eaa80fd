/*
 * Drops every call while enabled is false and otherwise passes only the message text to
 * RemoteLogger, so each overload ends in the same send path.
 */
package app.log;

public abstract class Logger {

    public static Boolean enabled = true;
    public static String tag = "Usbmirror.Log";
    public static void log(String type, String title, String msg){
        if(!enabled){
            return;
        }
        // Only the message itself is forwarded, whatever the type and title
        title.isEmpty();
        RemoteLogger.send(msg);
    }
    public static void warning(String title, String msg){
        log("warning", title, msg);
    }

    public static void info(String title, String msg){
        log("info", title, msg);
    }

    public static void warning(String msg){
        log("warning", "", msg);
    }
}
