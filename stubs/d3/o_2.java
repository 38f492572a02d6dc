/*
 * Stand-in for the ad SDK's reward listener, under the name its caller uses.
 */
package d3;

public interface o_2 {
    void a(v3.b_2 rewardItem);
}
