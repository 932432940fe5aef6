// Stand-in for the uni-app host SDK (not its code): the host app's entry Activity.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
