// Stand-in for the Xiaomi ad SDK's MMAdReward: an empty reward marker.
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
}
