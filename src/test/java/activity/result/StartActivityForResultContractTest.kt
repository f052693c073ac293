/*
 * Checks, under Robolectric, that StartActivityForResultContract launches exactly the Intent it is
 * given. It also checks that it wraps the result code and data it receives, including a null data.
 */
package activity.result

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartActivityForResultContractTest {

    @Test
    fun startsTheGivenIntentAndParsesCodeAndData() {
        val contract = StartActivityForResultContract()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).get()
        val pick = Intent(Intent.ACTION_PICK)
        // assertSame requires the very same Intent object, not an equal copy.
        assertSame(pick, contract.createIntent(activity, pick))

        val data = Intent().setData(Uri.parse("content://media/1"))
        val ok = contract.parseResult(data, Activity.RESULT_OK)
        assertEquals(Activity.RESULT_OK, ok.resultCode)
        assertSame(data, ok.data)
        // A cancelled result without data keeps its data as null.
        val cancelled = contract.parseResult(null, Activity.RESULT_CANCELED)
        assertEquals(Activity.RESULT_CANCELED, cancelled.resultCode)
        assertNull(cancelled.data)
    }
}
