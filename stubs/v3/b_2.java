/*
 * Stand-in for the ad SDK's reward item, under the name its caller uses. It carries nothing.
 */
package v3;

public class b_2 {
}
