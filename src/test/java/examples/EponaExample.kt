/*
 * Examples of Epona calls from both sides. Transfer plays the far side: it looks up the request's
 * component in EponaRuntime's registry and turns the handler's callback, or any exception, into
 * the returned Response. register() adds three handlers: a fixed answer, one that squares "n", and
 * one that throws. The first test drives them through a binder proxy; the second enqueues Calls on
 * the runtime's dispatcher and waits for all five answers.
 */
package examples

import android.os.Bundle
import com.oplus.epona.EponaRuntime
import com.oplus.epona.IRemoteTransfer
import com.oplus.epona.ITransferCallback
import com.oplus.epona.Request
import com.oplus.epona.Response
import com.oplus.epona.ResponseHandler
import core.Callback
import internal.Call
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EponaExample {

    /** The caller's part: the far side's stub answers from the handlers registered in its runtime. */
    class Transfer : IRemoteTransfer.IRemoteTransferStub() {
        /**
         * The handler must answer through the callback before respond returns; if it does not,
         * answer stays null and !! throws.
         */
        override fun sendRequest(request: Request): Response {
            var answer: Response? = null
            try {
                EponaRuntime.getInstance().registry.find(request.componentName).respond(request) { answer = it }
            } catch (e: Exception) {
                answer = Response.failure(e)
            }
            return answer!!
        }

        override fun transfer(request: Request, callback: ITransferCallback) = callback.onReceive(sendRequest(request))
    }

    private fun bundle(key: String, value: Any) = Bundle().apply {
        // Ints are stored as ints and anything else as its string.
        if (value is Int) putInt(key, value) else putString(key, value.toString())
    }

    private fun register() = EponaRuntime.getInstance().registry.run {
        register(object : ResponseHandler {
            // No respond override, so this answer comes through the interface's default respond.
            override fun getName() = "version"
            override fun getResponse() = Response(bundle("version", "1.2"))
        })
        register(object : ResponseHandler {
            override fun getName() = "square"
            override fun getResponse() = Response(null)
            // Answers with n squared under "square"; 7 gives 49.
            override fun respond(request: Request, callback: Callback) =
                callback.onReceive(Response(bundle("square", request.bundle.getInt("n").let { it * it })))
        })
        register(object : ResponseHandler {
            override fun getName() = "files"
            override fun getResponse() = Response(null)
            // Throws instead of answering; Transfer turns this into a failure Response.
            override fun respond(request: Request, callback: Callback) = throw FileNotFoundException(request.bundle.getString("path"))
        })
    }

    @Test
    fun roundTripsAndExceptionThroughTheBinder() {
        register()
        val proxy = IRemoteTransfer.IRemoteTransferStub.IRemoteTransferProxy(Transfer())
        println("sendRequest(version) -> " + proxy.sendRequest(Request("version", null)).bundle.getString("version"))
        proxy.transfer(Request("square", bundle("n", 7)), object : ITransferCallback.ITransferCallbackStub() {
            override fun onReceive(response: Response) = println("transfer(square 7) -> onReceive " + response.bundle.getInt("square"))
        })
        val failed = proxy.sendRequest(Request("files", bundle("path", "/data/missing.txt")))
        try {
            // FileNotFoundException is an IOException, so it is rebuilt as itself and caught
            // below.
            failed.rethrow(IOException::class.java)
        } catch (e: IOException) {
            println("files: successful=${failed.isSuccessful}, rethrown $e")
        }
    }

    @Test
    fun callsRunByTheDispatcher() {
        register()
        // Counts down once per answer; await waits up to 5 s and prints whether all five came
        // back.
        val done = CountDownLatch(5)
        for (n in 1..5) {
            Call(Request("square", bundle("n", n))).enqueue { result ->
                println("call square $n -> ${result.response.bundle.getInt("square")} on ${Thread.currentThread().name}")
                done.countDown()
            }
        }
        println("all answered: " + done.await(5, TimeUnit.SECONDS))
    }
}
