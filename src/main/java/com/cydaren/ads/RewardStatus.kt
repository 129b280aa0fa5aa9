/*
 * Three reward states: none yet, expired, or rewarded.
 */
package com.cydaren.ads

enum class RewardStatus { NONE, EXPIRED, REWARDED }
