/*
 * Robolectric tests of KnittensFsUtils against block counts registered with ShadowStatFs for the
 * data directory and external storage.
 */
package com.quadato.knittensinternal;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class KnittensFsUtilsTest {
    @Test
    public void sizesComeFromTheBlocksOfEachStorage() {
        // The arguments are total, free and available block counts; the sizes below use total and
        // available blocks, not free ones, times the shadow's block size of 4096 bytes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 400);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 30000);

        assertEquals(400L * 4096, KnittensFsUtils.getAvailableInternalMemorySize());
        assertEquals(1000L * 4096, KnittensFsUtils.getTotalInternalMemorySize());
        assertEquals(30000L * 4096, KnittensFsUtils.getAvailableExternalMemorySize());
        assertEquals(100000L * 4096, KnittensFsUtils.getTotalExternalMemorySize());
    }

    @Test
    public void availableMegabytesAreTheExternalOnesOnlyWhileItIsMounted() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 400);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 30000);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only external storage falls back to the internal figure: 400 × 4096 = 1,638,400
        // bytes, or 1.56 MB, cut down to 1.
        assertEquals(1, KnittensFsUtils.getAvalableMemory());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // While mounted only external storage counts: 30000 × 4096 = 122,880,000 bytes, or 117.19
        // MB of 1,048,576 bytes, giving 117.
        assertEquals(117, KnittensFsUtils.getAvalableMemory());
    }
}
