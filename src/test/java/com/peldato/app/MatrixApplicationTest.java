package com.peldato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.ZoneId;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class MatrixApplicationTest {

    @Test
    public void startsWithThreeTenAndOneLogTree() {
        assertSame(RuntimeEnvironment.getApplication(), MatrixApplication.getInstance());
        assertNotNull(ZoneId.systemDefault());
        // Timber is static, so trees planted by earlier tests' Applications are still there.
        Timber.uprootAll();
        MatrixApplication.getInstance().onCreate();
        assertEquals(1, Timber.treeCount());
    }
}
