/* Part of the HJ ad SDK stand-in: the reward's verification, which the app does not read. */
package com.hzhj.openads;

public class HJRewardVerify {
}
