/*
 * Decides whether to cut visual effects: a low-RAM flag, a memory class or max heap under 512 MiB,
 * or a REDUCED preference is each enough.
 */
package com.lanrovel.app

object VisualEffectsPolicy {
    const val MIN_HEAP_MIB_FOR_FULL_EFFECTS: Int = 512

    /**
     * A FULL preference cannot override the memory checks.
     */
    fun shouldReduce(
        preference: VisualEffectsPreference,
        lowRamDevice: Boolean,
        memoryClassMiB: Int,
        maxHeapMiB: Int,
    ): Boolean =
        lowRamDevice ||
            memoryClassMiB < MIN_HEAP_MIB_FOR_FULL_EFFECTS ||
            maxHeapMiB < MIN_HEAP_MIB_FOR_FULL_EFFECTS ||
            preference == VisualEffectsPreference.REDUCED
}
