/*
 * Checks that SpringEstimator's duration equals the settle time that assertSettles derives for a
 * spring starting at 300 moving at -1000 toward 0.
 */
package app.spring;

import static com.vivo.motion.estimate.SpringEstimatorTest.assertSettles;

import androidx.test.core.app.ApplicationProvider;

import com.vivo.springkit.rebound.SpringConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpringEstimatorTest {

    @Test
    public void durationIsTheSettleTimeOfUnderCriticallyAndOverDampedSprings() {
        SpringEstimator estimator = new SpringEstimator(ApplicationProvider.getApplicationContext());
        // Damping ratio is friction / (2·sqrt(tension)): 30/31.6 ≈ 0.95 (under-damped), 28/28 = 1
        // (critical), 26/21.9 ≈ 1.19 (over-damped).
        double[][] springs = {{250, 30}, {196, 28}, {120, 26}};
        for (double[] spring : springs) {
            // called as com.evmerel.widget.common.view.ReboundOverScroller calls it: (start, end, ...)
            estimator.setup(300f, 0f, -1000, new SpringConfig(spring[0], spring[1]), 5f, 25f);
            // The duration is in seconds and is scaled to ms for assertSettles.
            assertSettles(spring[0], spring[1], 300, -1000, 5, estimator.solution.getDuration() * 1000f);
        }
    }
}
