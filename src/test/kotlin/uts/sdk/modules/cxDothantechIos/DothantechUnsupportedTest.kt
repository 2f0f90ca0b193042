/*
 * Checks that the printer calls answer with failure on this platform. The typed dothantechStartJob
 * and the JS-object drawText and drawLine must each call fail and then complete, never success,
 * both with statusCode 1 and one fixed message. Every callback writes its name and result into
 * shared lists, which JUnit starts empty for each test.
 */
package uts.sdk.modules.cxDothantechIos

import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DothantechUnsupportedTest {

    private val calls = ArrayList<String>()
    private val results = ArrayList<DothantechResult>()

    private fun record(name: String): (DothantechResult) -> Unit = { result ->
        calls.add(name)
        results.add(result)
    }

    /**
     * Adapts a typed recorder to a JS callback by casting args[0]; a call with any other first
     * argument throws.
     */
    private fun recordJs(name: String) = UTSCallback { args ->
        record(name)(args[0] as DothantechResult)
    }

    private fun assertFailThenComplete() {
        // The exact list rules out success and any repeated call.
        assertEquals(listOf("fail", "complete"), calls)
        results.forEach {
            assertEquals(1, it.statusCode)
            assertEquals("Android 平台请使用德佟云端插件 DothanTech-LPAPI", it.resultInfo)
        }
    }

    @Test
    fun typedCallFailsThenCompletes() {
        dothantechStartJob(DothantechJobOptions(
            success = record("success"), fail = record("fail"), complete = record("complete"),
            width = 40, height = 30, orientation = 0,
        ))
        assertFailThenComplete()
    }

    @Test
    fun drawTextByJsFailsThenCompletes() {
        dothantechDrawTextByJs(DothantechDrawTextOptionsJSONObject().apply {
            success = recordJs("success"); fail = recordJs("fail"); complete = recordJs("complete")
            text = "订单 #12"; x = 2; y = 3
        })
        assertFailThenComplete()
    }

    @Test
    fun drawLineByJsFailsThenCompletes() {
        dothantechDrawLineByJs(DothantechDrawLineOptionsJSONObject().apply {
            success = recordJs("success"); fail = recordJs("fail"); complete = recordJs("complete")
            x1 = 0; y1 = 0; x2 = 40; y2 = 0; lineWidth = 0.3
        })
        assertFailThenComplete()
    }
}
