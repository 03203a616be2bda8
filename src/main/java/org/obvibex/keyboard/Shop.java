/*
 * An empty Activity subclass, so it behaves as a plain Activity with no layout set.
 */
package org.obvibex.keyboard;

import android.app.Activity;

public class Shop extends Activity {
}
