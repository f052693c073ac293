/*
 * Tests for the Epona transfer layer and its call dispatcher. The proxy wraps a local stub, so
 * every call crosses a real Parcel round trip in-process, and the stub and Receiver record what
 * reached the far side. The tests check that requests and responses are copied across, that null
 * crosses as null, how a far-side exception is rebuilt from its class name by ParcelableException,
 * and that EponaRuntime's dispatcher runs at most 64 calls at once and starts waiting calls in the
 * order they were enqueued.
 */
package com.oplus.epona

import android.os.Bundle
import core.Callback
import host.Host
import internal.Call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class EponaTest {

    /** The caller's part: upper-cases "q", or fails with the exception class "fail" names. */
    private class Transfer : IRemoteTransfer.IRemoteTransferStub() {
        /**
         * Starts as a non-null marker, so a null request reaching the stub shows up as null.
         */
        var seen: Request? = Request("none", null)

        override fun sendRequest(request: Request?): Response? {
            seen = request
            // A null request, or one without a bundle, is answered with a null response.
            val bundle = request?.bundle ?: return null
            bundle.getString("fail")?.let {
                // Builds the exception class named by "fail" through its (String) constructor,
                // with the message "disk full", and sends it back as a failure.
                return Response.failure(Class.forName(it).getConstructor(String::class.java).newInstance("disk full") as Throwable)
            }
            // Requires "q" and answers with it upper-cased under "a"; "hi" gives "HI".
            return Response(Bundle().apply { putString("a", bundle.getString("q")!!.uppercase()) })
        }

        override fun transfer(request: Request?, callback: ITransferCallback?) {
            callback?.onReceive(sendRequest(request))
        }
    }

    private class Receiver : ITransferCallback.ITransferCallbackStub() {
        /**
         * Non-null at first, so a null delivered to onReceive is visible.
         */
        var got: Response? = Response(null)
        override fun onReceive(response: Response?) {
            got = response
        }
    }

    private fun request(key: String, value: String) = Request("echo", Bundle().apply { putString(key, value) })

    private val stub = Transfer()
    private val proxy = IRemoteTransfer.IRemoteTransferStub.IRemoteTransferProxy(stub)

    @Test
    fun requestRoundTripsThroughTheBinderBothWays() {
        val sent = request("q", "hi")
        assertEquals("HI", proxy.sendRequest(sent).bundle.getString("a"))
        // The stub receives an unparceled copy, not the object that was sent.
        assertNotSame(sent, stub.seen)
        assertEquals("echo", stub.seen!!.componentName)

        val receiver = Receiver()
        proxy.transfer(request("q", "yo"), receiver)
        assertEquals("YO", receiver.got!!.bundle.getString("a"))
    }

    @Test
    fun nullRequestAndResponseCrossAsNull() {
        assertNull(proxy.sendRequest(null))
        assertNull(stub.seen)

        val receiver = Receiver()
        ITransferCallback.ITransferCallbackStub.ITransferCallbackProxy(receiver).onReceive(null)
        assertNull(receiver.got)
    }

    /**
     * It has only a no-argument constructor and the fixed message "odd", so nothing can rebuild it
     * from a (String) constructor.
     */
    class NoMessageException : Exception("odd")

    @Test
    fun farSideExceptionIsRebuiltOrWrapped() {
        val failed = proxy.sendRequest(request("fail", IOException::class.java.name))
        assertFalse(failed.isSuccessful)
        // Rebuilt as itself when it is the class asked for
        assertEquals("disk full", assertThrows(IOException::class.java) { failed.rethrow(IOException::class.java) }.message)
        // Otherwise the rebuilt exception is the cause of a ParcelableException
        val wrapped = assertThrows(ParcelableException::class.java) { failed.rethrow(IllegalStateException::class.java) }
        /**
         * The IOException rebuilt from the far side becomes the cause.
         */
        assertTrue(wrapped.cause is IOException)
        // A class without a (String) constructor comes back as a RuntimeException naming it
        val odd = ParcelableException.create(ExceptionInfo(NoMessageException())).cause!!
        assertEquals(RuntimeException::class.java, odd.javaClass)
        /**
         * The RuntimeException's message is the class name, ": ", and the original message.
         */
        assertEquals(NoMessageException::class.java.name + ": odd", odd.message)
        /**
         * On a successful response rethrow throws nothing, even for Throwable.
         */
        proxy.sendRequest(request("q", "ok")).rethrow(Throwable::class.java)
    }

    @Test
    fun dispatcherRunsUpTo64AndStartsWaitingCallsInOrder() {
        val runtime = EponaRuntime.getInstance()
        // getInstance returns the same runtime every time, so the handler registered below is the
        // one the calls reach.
        assertSame(runtime, EponaRuntime.getInstance())
        val gate = Semaphore(0)
        val started = ConcurrentLinkedQueue<Int>()
        val results = AtomicInteger()
        // Each call to "slow" records its n and then blocks on the gate before answering through
        // the default respond.
        runtime.registry.register(object : ResponseHandler {
            override fun getName() = "slow"
            override fun getResponse() = Response(Bundle())
            override fun respond(request: Request, callback: Callback) {
                started.add(request.bundle.getInt("n"))
                gate.acquire()
                super.respond(request, callback)
            }
        })
        // 66 calls, two more than the dispatcher runs at once.
        repeat(66) { n -> Call(Request("slow", Bundle().apply { putInt("n", n) })).enqueue { results.incrementAndGet() } }
        val dispatcher = runtime.dispatcher
        // Both sizes are read under the dispatcher's lock, so the pair is consistent.
        fun counts() = synchronized(dispatcher) { dispatcher.runningCalls.size to dispatcher.readyCalls.size }

        assertTrue(Host.settle { started.size == 64 })
        // 64 running and the two others waiting in readyCalls.
        assertEquals(64 to 2, counts())
        assertEquals((0..63).toSet(), started.toSet())
        // One permit lets one call finish, which starts call 64, the first in the waiting queue.
        gate.release()
        assertTrue(Host.settle { started.size == 65 })
        assertEquals(64, started.last())
        assertEquals(64 to 1, counts())
        // 65 permits, one for each call still blocked or yet to start (66 minus the one finished).
        gate.release(65)
        assertTrue(Host.settle { results.get() == 66 })
    }
}
