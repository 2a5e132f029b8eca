package com.valtetor.library;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// which of the catalogue's games (1, 3, 4) the house ads show
@RunWith(RobolectricTestRunner.class)
public class GamesSoodexTest {
    @Test
    public void nextIsTheGameAfterTheRunningOneElseTheFirst() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(3, GamesSoodex.next(context, 2).getGameId());
        assertEquals(1, GamesSoodex.next(context, 4).getGameId());
    }
}
