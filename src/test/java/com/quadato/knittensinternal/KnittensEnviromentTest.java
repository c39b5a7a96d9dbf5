package com.quadato.knittensinternal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KnittensEnviromentTest {
    @Test
    public void flavourGoogleProdIsToldByEachDimension() {
        Robolectric.buildActivity(KnittensMainActivity.class).setup();

        assertTrue(KnittensEnviroment.isGoogle());
        assertTrue(KnittensEnviroment.isProd());
        assertFalse(KnittensEnviroment.isAmazon());
        assertFalse(KnittensEnviroment.isQA());
        assertFalse(KnittensEnviroment.isQA2());
        assertFalse(KnittensEnviroment.isStaging());
    }
}
