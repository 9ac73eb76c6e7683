// Stand-in for the CSJ (Pangle) ad SDK's TTAdLoadType: what a request is for.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
