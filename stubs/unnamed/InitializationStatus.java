// Stand-in for the ad library's start-up result (carries nothing).
package unnamed;

public class InitializationStatus {
}
