/*
 * Base class for parameterized Robolectric tests. screens() gives each subclass two runs, one per
 * playlist activity class, and names each run after that class. Before every test, open builds
 * fresh Services and a Screen of that class, so runs share no state.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * A test that runs once on each playlist screen, opened with the app's services.
 */
abstract class BothScreens {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{Audio572757.class}, new Object[]{Audio572759.class});
    }

    final Class<? extends MivorioActivity> type;
    Services services;
    Screen screen;

    BothScreens(Class<? extends MivorioActivity> type) {
        this.type = type;
    }

    @Before
    public void open() throws Exception {
        services = new Services();
        screen = new Screen(services, type);
    }
}
