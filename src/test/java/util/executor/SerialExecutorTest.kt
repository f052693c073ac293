/*
 * Robolectric tests of SerialExecutor on a four-thread pool. Twenty sleeping tasks must finish in
 * submit order with at most one running at once, and a throwing task must not stop the next from
 * starting.
 */
package util.executor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SerialExecutorTest {

    private val pool = Executors.newFixedThreadPool(4)

    @Test
    fun runsTasksOneAtATimeInSubmitOrderOnAPool() {
        val serial = SerialExecutor(pool)
        val order = Collections.synchronizedList(mutableListOf<Int>())
        val running = AtomicInteger()
        val most = AtomicInteger()
        val done = CountDownLatch(20)
        repeat(20) { i ->
            serial.execute {
                // most keeps the peak of running, so any overlap would push it above 1.
                most.accumulateAndGet(running.incrementAndGet(), ::maxOf)
                Thread.sleep(2)
                order.add(i)
                running.decrementAndGet()
                done.countDown()
            }
        }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals((0 until 20).toList(), order)
        assertEquals(1, most.get())
    }

    @Test
    fun aTaskThatThrowsStillStartsTheNext() {
        // The throw escapes the serial executor's own runnable; runCatching only keeps it off the
        // pool thread, so next counting down shows the serial executor still moved on.
        val serial = SerialExecutor(Executor { r -> pool.execute { runCatching { r.run() } } })
        val next = CountDownLatch(1)
        serial.execute { throw IllegalStateException("task failed") }
        serial.execute { next.countDown() }
        assertTrue(next.await(5, TimeUnit.SECONDS))
    }
}
