// Stand-in for the UI host's activity base, which is not part of this repository: a plain Activity.
package base;

import android.app.Activity;

public class HostActivity extends Activity {}
