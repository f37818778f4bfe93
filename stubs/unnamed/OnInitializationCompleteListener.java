// Stand-in for the ad library's start-up callback.
package unnamed;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
