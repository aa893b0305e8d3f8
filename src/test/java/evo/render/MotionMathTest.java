package evo.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.render.anim.EasingCurve;
import evo.render.anim.Spring;
import evo.util.time.FrameClock;

import org.junit.jupiter.api.Test;

/** The easing curves and the spring that animate the interface. */
class MotionMathTest {

    private static final float EPSILON = 1e-3f;

    @Test
    void bezierCurveRunsFromStartToEndWithoutGoingBack() {
        EasingCurve curve = EasingCurve.generate(0.32, 0.72, 0.0, 1.0);
        assertEquals(0f, curve.ease(0f, 0f, 1f, 1f), EPSILON);
        assertEquals(1f, curve.ease(1f, 0f, 1f, 1f), EPSILON);
        // Start and change scale the result: halfway through a 200 ms curve from 10 to 30.
        float half = curve.ease(0.5f, 0f, 1f, 1f);
        assertEquals(10f + 20f * half, curve.ease(100f, 10f, 20f, 200f), EPSILON);
        float previous = 0f;
        for (int step = 1; step <= 20; step++) {
            float value = curve.ease(step / 20f, 0f, 1f, 1f);
            assertTrue(value >= previous - EPSILON, "curve went back at step " + step);
            previous = value;
        }
    }

    @Test
    void overshootingCurvesPassTheEndAndSettleOnIt() {
        assertTrue(EasingCurve.BACK_OUT.ease(0.6f, 0f, 1f, 1f) > 1f);
        assertTrue(EasingCurve.BAKEK.ease(0.5f, 0f, 1f, 1f) > 1f);
        assertEquals(1f, EasingCurve.BACK_OUT.ease(1f, 0f, 1f, 1f), EPSILON);
        assertEquals(1f, EasingCurve.EXPO_OUT.ease(1f, 0f, 1f, 1f), EPSILON);
        assertEquals(0f, EasingCurve.CUBIC_IN.ease(0f, 0f, 1f, 1f), EPSILON);
    }

    @Test
    void springSettlesExactlyOnItsTarget() throws InterruptedException {
        Spring spring = Spring.layoutMillis(60f, 0f);
        spring.animateTo(1f);
        FrameClock.advance();
        spring.update();
        for (int frame = 0; frame < 100 && !spring.isSettled(); frame++) {
            Thread.sleep(5);
            FrameClock.advance();
            float value = spring.update();
            // Layout springs are critically damped and never pass the target.
            assertTrue(value <= 1f + EPSILON);
        }
        assertTrue(spring.isSettled());
        assertEquals(1f, spring.value(), 0f);
    }
}
