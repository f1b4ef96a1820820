/*
 * Caps media-stream volume at a percentage of its maximum and re-checks that cap whenever a
 * settings change or volume broadcast arrives. start sets the percentage, enforces it and
 * registers both listeners once, and stop unregisters them. The isRegistered flag and
 * maxVolumePercent are shared by these calls and by the listener callbacks, which run on the main
 * looper. The media-pause and tone helpers reuse the same AudioManager and handler.
 */
package com.peldevel.nextwork.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent

/**
 * Enforces the maximum media-stream volume defined by the active routine.
 *
 * Hooking strategy:
 * 1. ContentObserver on [Settings.System.CONTENT_URI] — fires whenever any system
 *    setting changes, including media volume stored in Settings.System.
 * 2. BroadcastReceiver on SYSTEM_BROADCAST "android.media.VOLUME_CHANGED_ACTION"
 *    — backup hook.
 *
 * Max-volume calculation:
 *   maxAllowedIndex = maxStreamVolume * maxVolumePercent / 100 (at least 1)
 *   If currentVolume > maxAllowedIndex → setStreamVolume(STREAM_MUSIC, maxAllowedIndex, 0)
 */
class VolumeLimiterController(private val context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Main-looper handler that delivers observer callbacks and runs the delayed focus and tone
     * releases.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Default until start or updateMaxVolumePercent runs, and both setters keep it within 10..100.
     */
    private var maxVolumePercent: Int = 50
    /**
     * Guards against double registration and lets stop skip unregistering when start never ran.
     */
    private var isRegistered = false

    // -----------------------------------------------------------------------
    // Content observer — primary hook (fires on any Settings.System change)
    // -----------------------------------------------------------------------

    private val settingsObserver = object : ContentObserver(mainHandler) {
        // Runs for every Settings.System change, not only volume, so enforcement must be cheap and
        // do nothing when under the cap.
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enforceVolumeLimit()
        }
    }

    // -----------------------------------------------------------------------
    // BroadcastReceiver — backup hook
    // -----------------------------------------------------------------------

    private val volumeBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Other actions are ignored, and a null intent yields a null action that fails the
            // comparison.
            if (intent?.action == VOLUME_CHANGED_ACTION) {
                enforceVolumeLimit()
            }
        }
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    /**
     * Starts listening for volume changes and immediately enforces the limit.
     * Safe to call multiple times — observers are registered only once.
     */
    fun start(maxPercent: Int) {
        // Out-of-range input is clamped, so 5 becomes 10 and 150 becomes 100.
        maxVolumePercent = maxPercent.coerceIn(10, 100)
        // Enforcing before registration applies the cap at once, even if no change event ever
        // arrives.
        enforceVolumeLimit()

        if (!isRegistered) {
            try {
                // Passing true for descendants makes the observer fire for every setting beneath
                // the root URI.
                context.contentResolver.registerContentObserver(
                    Settings.System.CONTENT_URI,
                    true,
                    settingsObserver
                )
            } catch (_: Exception) {}

            try {
                val filter = IntentFilter(VOLUME_CHANGED_ACTION)
                // From API 33, runtime receivers must declare whether they are exported, and this
                // one is not.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(volumeBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    @Suppress("DEPRECATION")
                    context.registerReceiver(volumeBroadcastReceiver, filter)
                }
            } catch (_: Exception) {}

            // A later start only updates the percentage and re-enforces, without registering
            // again.
            isRegistered = true
        }
    }

    /**
     * Updates the active max percentage and re-enforces immediately.
     */
    fun updateMaxVolumePercent(maxPercent: Int) {
        // Registers nothing, so it works whether or not start has run.
        maxVolumePercent = maxPercent.coerceIn(10, 100)
        enforceVolumeLimit()
    }

    fun enforceVolumeLimit() {
        try {
            val streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Integer division floors: 50% of 15 gives 7, and 10% of 5 gives 0, which is raised to
            // 1 so the cap never mutes the stream.
            val maxAllowed = (maxVolumePercent * streamMax / 100).coerceAtLeast(1)
            val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Volume is only ever lowered, and flag 0 changes it without showing volume UI or
            // playing a sound.
            if (current > maxAllowed) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxAllowed, 0)
            }
        } catch (_: Exception) {}
    }

    /**
     * Sends a media pause key to active media sessions and briefly requests
     * transient audio focus.
     */
    fun pauseActiveMediaAndDismissPip() {
        try {
            val now = SystemClock.uptimeMillis()
            // A down and up event with the same timestamps form a single key press.
            val pauseDown = KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0)
            val pauseUp = KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0)
            audioManager.dispatchMediaKeyEvent(pauseDown)
            audioManager.dispatchMediaKeyEvent(pauseUp)
        } catch (_: Exception) {}

        // Transient audio focus, released again after 700 ms.
        try {
            val focusAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()

            // The empty listener means focus changes are ignored, since this request only prompts
            // other players to pause.
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(focusAttributes)
                .setOnAudioFocusChangeListener { }
                .build()

            audioManager.requestAudioFocus(focusRequest)
            // Abandoning focus after 700 ms lets other apps take focus back.
            mainHandler.postDelayed({
                runCatching { audioManager.abandonAudioFocusRequest(focusRequest) }
            }, 700L)
        } catch (_: Exception) {}
    }

    /**
     * Plays a short low-volume transition sound that always respects current routine cap.
     */
    fun playGentleTransitionSound() {
        enforceVolumeLimit()
        try {
            // With 50% the result is 32, with 100% it is 65, and with 10% it is 6, raised to 20.
            val toneVolume = (maxVolumePercent * 0.65f).toInt().coerceIn(20, 70)
            val toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, toneVolume)
            // Short acknowledgement beep for transitions.
            toneGen.startTone(ToneGenerator.TONE_PROP_ACK, 320)
            // Releasing after 450 ms lets the 320 ms tone finish before native resources are
            // freed.
            mainHandler.postDelayed({ runCatching { toneGen.release() } }, 450L)
        } catch (_: Exception) {
            // Fall back to the default notification sound.
            try {
                // Reached only when creating or starting the ToneGenerator throws.
                val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val ring = RingtoneManager.getRingtone(context, ringtoneUri)
                // getRingtone may return null, so play is skipped in that case.
                ring?.play()
            } catch (_: Exception) {}
        }
    }

    fun stop() {
        // Clearing the flag allows a later start to register both listeners again.
        if (isRegistered) {
            try { context.contentResolver.unregisterContentObserver(settingsObserver) } catch (_: Exception) {}
            try { context.unregisterReceiver(volumeBroadcastReceiver) } catch (_: Exception) {}
            isRegistered = false
        }
    }

    companion object {
        /**
         * Matched both in the receiver's filter and inside onReceive.
         */
        private const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"
    }
}
