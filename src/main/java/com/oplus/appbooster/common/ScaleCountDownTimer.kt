/*
 * Counts down the duration divided by mDurationScale, ticking every interval divided by
 * mIntervalScale, and multiplies each reported remaining time back by mDurationScale.
 */
package com.oplus.appbooster.common

import android.os.CountDownTimer

/**
 * 可变缩放系数的 CountDownTimer
 */
abstract class ScaleCountDownTimer(
    millisInFuture: Long, countDownInterval: Long,
    private val mDurationScale: Int = 1, mIntervalScale: Int = 1
) : CountDownTimer(millisInFuture / mDurationScale, countDownInterval / mIntervalScale) {

    override fun onTick(millisUntilFinished: Long) {
        onScaledTick(millisUntilFinished * mDurationScale)
    }

    abstract fun onScaledTick(millisUntilFinished: Long)

}
