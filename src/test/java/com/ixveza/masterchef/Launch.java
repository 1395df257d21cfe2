/*
 * Runs MainActivity once under Robolectric, with MainActivityTest's site server started around
 * this class, and prints the first page nextPage reports.
 */
package com.ixveza.masterchef;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as it runs here: MainActivity launched by Robolectric against the recipe-site
 * stand-in, printing the first page the WebView is given. Run on its own: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @ClassRule
    public static final TestRule SITE = MainActivityTest.SITE;

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // nextPage polls for about 15 seconds and throws an AssertionError if no page arrives.
        System.out.println(MainActivityTest.nextPage(activity));
    }
}
