/*
 * Checks how DelegateHolder delivers activity results to fragments through a FragmentCoordinator.
 * fragment() puts a fragment into the store that records every call it gets. Each launch entry
 * names a fragment and its request code. The test expects each result to go to the launch added
 * most recently and to use that launch up. It also expects flush to remove the launches of
 * fragments that have left the store.
 */
package app.delegate

import activityresult.ActivityOutcome
import android.content.Intent
import fragment.Fragment
import fragment.FragmentCoordinator
import fragment.FragmentHost
import fragment.LaunchedFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FragmentTest {
    private val results = ArrayList<List<Any?>>()
    private val coordinator = FragmentCoordinator()

    private fun fragment(who: String) {
        coordinator.fragmentStore[who] =
            object : Fragment {
                override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    results.add(listOf(who, requestCode, resultCode, data))
                }
            }
    }

    @Test
    fun resultsReachTheLastLaunchedFragmentFirst() {
        fragment("a")
        fragment("b")
        coordinator.launchedFragments.add(LaunchedFragment("a", 1))
        coordinator.launchedFragments.add(LaunchedFragment("b", 2))
        val holder = DelegateHolder(coordinator, 0)
        val data = Intent()
        holder.onActivityResult(ActivityOutcome(7, data))
        holder.onActivityResult(ActivityOutcome(8, null))
        // Result 7 goes to b, which was added last, with request code 2. Result 8 then reaches a
        // with request code 1, and its null data passes through.
        assertEquals(listOf(listOf("b", 2, 7, data), listOf("a", 1, 8, null)), results)

        holder.onActivityResult(ActivityOutcome(9, null))
        coordinator.launchedFragments.add(LaunchedFragment("gone", 3))
        holder.onActivityResult(ActivityOutcome(9, null))
        // With no launches left, result 9 only logs a warning. The launch of the absent fragment
        // gone also ends with a warning, and no fragment is called, so the count stays at two.
        assertEquals(2, results.size)
        val warnings = ShadowLog.getLogsForTag("FragmentManager").map { it.msg }
        assertEquals(listOf("No Activities were started for result for $holder", "Activity result delivered for unknown Fragment gone"), warnings)
    }

    @Test
    fun flushDropsLaunchesOfFragmentsThatLeft() {
        fragment("a")
        coordinator.launchedFragments.add(LaunchedFragment("a", 1))
        coordinator.launchedFragments.add(LaunchedFragment("gone", 2))
        DelegateHolder(FragmentHost(coordinator), 0).flush()
        // flush keeps the launch of a, which is still stored, and drops gone, which was never
        // stored.
        assertEquals(listOf("a"), coordinator.launchedFragments.map { it.who })
    }
}
