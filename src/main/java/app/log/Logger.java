package app.log;

public abstract class Logger {

    public static Boolean enabled = true;
    public static String tag = "Usbmirror.Log";
    public static void log(String type, String title, String Msg){
        if(!enabled){
            return;
        }
        // Only the message itself is forwarded, whatever the type and title
        title.isEmpty();
        RemoteLogger.send(Msg);
    }
    public static void warning(String title, String Msg){
        log("warning", title, Msg);
    }

    public static void info(String title, String Msg){
        log("info", title, Msg);
    }

    public static void warning(String Msg){
        log("warning", "", Msg);
    }
}
