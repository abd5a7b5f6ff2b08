/* Stand-in for the permission helper's listener (package permison, no artifact served). */
package permison.listener;

public interface PermissionListener {
    void havePermission();

    void requestPermissionFail();
}
