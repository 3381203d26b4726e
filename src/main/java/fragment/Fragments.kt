/*
 * Tracks live fragments by key, and the launches they made for a result in the order those
 * launches were added. The coordinator's deque and store are read together: a launch is only
 * useful while the store still maps its key.
 */
package fragment

import android.content.Intent
import java.util.ArrayDeque

interface Fragment {
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}

class LaunchedFragment(@JvmField val who: String, @JvmField val requestCode: Int)

class FragmentStore : HashMap<String, Fragment>() {
    fun findFragmentByWho(who: String): Fragment? = get(who)
}

class FragmentCoordinator {
    @JvmField
    val launchedFragments = ArrayDeque<LaunchedFragment>()

    @JvmField
    val fragmentStore = FragmentStore()

    /**
     * Drops the launched entries whose fragment has left the store.
     */
    fun refreshState() {
        // removeIf scans the whole deque, so a stale entry is dropped wherever it sits. For
        // example, entries a and gone with only a stored leave just a.
        launchedFragments.removeIf { fragmentStore.findFragmentByWho(it.who) == null }
    }
}

class FragmentHost(@JvmField val manager: FragmentCoordinator)
