// Stand-in for the multidex loader DexInstaller: nothing to load on this JVM.
package support.dex;

import android.content.Context;
import android.util.Log;

public class DexInstaller {
    public static void install(Context context) {
        Log.i("DexInstaller", "no secondary dex to load");
    }
}
