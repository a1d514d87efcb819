package android.support.v4.app;

/*
 * Stand-in for the support library's notification builder class as the app's shrunk build names it
 * (android.support.v4.app.ap). The app only declares a field of this type.
 */
public class ap {
}
