/*
 * Gives the Android side of a label-printer module, where every operation, from setup and
 * Bluetooth discovery through drawing and committing a job, fails at once. Each operation is a
 * function-typed value that builds a result with unsupportedResult and passes it to the caller's
 * fail callback and then to its complete callback. The success callback is never called. The ByJs
 * functions take JSON-object option types, wrap their callbacks in Kotlin lambdas, copy the other
 * fields into the typed options and call the matching value. No state is kept between calls, so
 * they can run in any order.
 */
package uts.sdk.modules.cxDothantechIos

/**
 * This is a lambda, not a constant, so every call builds a new DothantechResult. Status code 1
 * marks failure, and the message tells Android callers to use a separate cloud plugin instead.
 */
val unsupportedResult: () -> DothantechResult = {
    DothantechResult(
        statusCode = 1,
        resultInfo = "Android 平台请使用德佟云端插件 DothanTech-LPAPI",
    )
}

/**
 * The same result object goes to fail first and then to complete, so a caller sees one instance in
 * both. The safe call skips a null callback, and if both are null the call has no visible effect.
 */
val dothantechInit: (DothantechSimpleOptions) -> Unit = { options ->
    val result = unsupportedResult()
    options.fail?.invoke(result)
    options.complete?.invoke(result)
}

/**
 * Discovery never starts, so the stop and device-list calls fail the same way whether or not this
 * ran first.
 */
val dothantechStartDiscovery: (DothantechSimpleOptions) -> Unit = { options ->
    val result = unsupportedResult()
    options.fail?.invoke(result)
    options.complete?.invoke(result)
}

val dothantechStopDiscovery: (DothantechSimpleOptions) -> Unit = { options ->
    val result = unsupportedResult()
    options.fail?.invoke(result)
    options.complete?.invoke(result)
}

val dothantechGetBleDevices: (DothantechSimpleOptions) -> Unit = { options ->
    val result = unsupportedResult()
    options.fail?.invoke(result)
    options.complete?.invoke(result)
}

/**
 * The printer name in the options is never read, so the outcome matches the simple operations.
 */
val dothantechOpenPrinter: (DothantechOpenOptions) -> Unit = { options ->
    val result = unsupportedResult()
    options.fail?.invoke(result)
    options.complete?.invoke(result)
}

val dothantechClosePrinter: (DothantechSimpleOptions) -> Unit = { options ->
    val result = unsupportedResult()
    options.fail?.invoke(result)
    options.complete?.invoke(result)
}

val dothantechIsPrinterOpened: (DothantechSimpleOptions) -> Unit = { options ->
    val result = unsupportedResult()
    options.fail?.invoke(result)
    options.complete?.invoke(result)
}

val dothantechGetPrinterName: (DothantechSimpleOptions) -> Unit = { options ->
    val result = unsupportedResult()
    options.fail?.invoke(result)
    options.complete?.invoke(result)
}

val dothantechGetPrinterInfo: (DothantechSimpleOptions) -> Unit = { options ->
    val result = unsupportedResult()
    options.fail?.invoke(result)
    options.complete?.invoke(result)
}

/**
 * Width, height and orientation are ignored and no job state is created. The draw, commit and end
 * calls fail the same way whether or not this ran first.
 */
val dothantechStartJob: (DothantechJobOptions) -> Unit = { options ->
    val result = unsupportedResult()
    options.fail?.invoke(result)
    options.complete?.invoke(result)
}

/**
 * No text, position, font or alignment field is read; only the two callbacks are used.
 */
val dothantechDrawText: (DothantechDrawTextOptions) -> Unit = { options ->
    val result = unsupportedResult()
    options.fail?.invoke(result)
    options.complete?.invoke(result)
}

val dothantechDrawLine: (DothantechDrawLineOptions) -> Unit = { options ->
    val result = unsupportedResult()
    options.fail?.invoke(result)
    options.complete?.invoke(result)
}

/**
 * GAP_TYPE, PRINT_DARKNESS and PRINT_SPEED go unread, and the caller gets fail and complete but
 * never success.
 */
val dothantechCommitJob: (DothantechCommitOptions) -> Unit = { options ->
    val result = unsupportedResult()
    options.fail?.invoke(result)
    options.complete?.invoke(result)
}

val dothantechEndJob: (DothantechSimpleOptions) -> Unit = { options ->
    val result = unsupportedResult()
    options.fail?.invoke(result)
    options.complete?.invoke(result)
}

/**
 * Each JS callback is wrapped in a lambda instead of being passed directly. The options therefore
 * always hold non-null callbacks, and a missing JS callback becomes a no-op only when it is
 * invoked. The success wrapper is built but never runs.
 */
fun dothantechInitByJs(options: DothantechSimpleOptionsJSONObject) {
    dothantechInit(DothantechSimpleOptions(
        success = { result -> options.success?.invoke(result) },
        fail = { result -> options.fail?.invoke(result) },
        complete = { result -> options.complete?.invoke(result) },
    ))
}

fun dothantechStartDiscoveryByJs(options: DothantechSimpleOptionsJSONObject) {
    dothantechStartDiscovery(DothantechSimpleOptions(
        success = { result -> options.success?.invoke(result) },
        fail = { result -> options.fail?.invoke(result) },
        complete = { result -> options.complete?.invoke(result) },
    ))
}

fun dothantechStopDiscoveryByJs(options: DothantechSimpleOptionsJSONObject) {
    dothantechStopDiscovery(DothantechSimpleOptions(
        success = { result -> options.success?.invoke(result) },
        fail = { result -> options.fail?.invoke(result) },
        complete = { result -> options.complete?.invoke(result) },
    ))
}

fun dothantechGetBleDevicesByJs(options: DothantechSimpleOptionsJSONObject) {
    dothantechGetBleDevices(DothantechSimpleOptions(
        success = { result -> options.success?.invoke(result) },
        fail = { result -> options.fail?.invoke(result) },
        complete = { result -> options.complete?.invoke(result) },
    ))
}

fun dothantechOpenPrinterByJs(options: DothantechOpenOptionsJSONObject) {
    dothantechOpenPrinter(DothantechOpenOptions(
        success = { result -> options.success?.invoke(result) },
        fail = { result -> options.fail?.invoke(result) },
        complete = { result -> options.complete?.invoke(result) },
        name = options.name,
    ))
}

fun dothantechClosePrinterByJs(options: DothantechSimpleOptionsJSONObject) {
    dothantechClosePrinter(DothantechSimpleOptions(
        success = { result -> options.success?.invoke(result) },
        fail = { result -> options.fail?.invoke(result) },
        complete = { result -> options.complete?.invoke(result) },
    ))
}

fun dothantechIsPrinterOpenedByJs(options: DothantechSimpleOptionsJSONObject) {
    dothantechIsPrinterOpened(DothantechSimpleOptions(
        success = { result -> options.success?.invoke(result) },
        fail = { result -> options.fail?.invoke(result) },
        complete = { result -> options.complete?.invoke(result) },
    ))
}

fun dothantechGetPrinterNameByJs(options: DothantechSimpleOptionsJSONObject) {
    dothantechGetPrinterName(DothantechSimpleOptions(
        success = { result -> options.success?.invoke(result) },
        fail = { result -> options.fail?.invoke(result) },
        complete = { result -> options.complete?.invoke(result) },
    ))
}

fun dothantechGetPrinterInfoByJs(options: DothantechSimpleOptionsJSONObject) {
    dothantechGetPrinterInfo(DothantechSimpleOptions(
        success = { result -> options.success?.invoke(result) },
        fail = { result -> options.fail?.invoke(result) },
        complete = { result -> options.complete?.invoke(result) },
    ))
}

/**
 * Width, height and orientation are copied unchanged, with no defaults or range checks before
 * dothantechStartJob.
 */
fun dothantechStartJobByJs(options: DothantechJobOptionsJSONObject) {
    dothantechStartJob(DothantechJobOptions(
        success = { result -> options.success?.invoke(result) },
        fail = { result -> options.fail?.invoke(result) },
        complete = { result -> options.complete?.invoke(result) },
        width = options.width,
        height = options.height,
        orientation = options.orientation,
    ))
}

/**
 * All ten drawing fields are copied one-to-one. A new field on the JSON type needs a matching line
 * here to reach DothantechDrawTextOptions.
 */
fun dothantechDrawTextByJs(options: DothantechDrawTextOptionsJSONObject) {
    dothantechDrawText(DothantechDrawTextOptions(
        success = { result -> options.success?.invoke(result) },
        fail = { result -> options.fail?.invoke(result) },
        complete = { result -> options.complete?.invoke(result) },
        text = options.text,
        x = options.x,
        y = options.y,
        width = options.width,
        height = options.height,
        fontHeight = options.fontHeight,
        fontStyle = options.fontStyle,
        autoReturn = options.autoReturn,
        horizontalAlignment = options.horizontalAlignment,
        verticalAlignment = options.verticalAlignment,
    ))
}

/**
 * Both end points and lineWidth are passed through with no check that the points differ or that
 * the width is positive.
 */
fun dothantechDrawLineByJs(options: DothantechDrawLineOptionsJSONObject) {
    dothantechDrawLine(DothantechDrawLineOptions(
        success = { result -> options.success?.invoke(result) },
        fail = { result -> options.fail?.invoke(result) },
        complete = { result -> options.complete?.invoke(result) },
        x1 = options.x1,
        y1 = options.y1,
        x2 = options.x2,
        y2 = options.y2,
        lineWidth = options.lineWidth,
    ))
}

/**
 * The three print settings have the same upper-case names on both types and are copied without
 * conversion.
 */
fun dothantechCommitJobByJs(options: DothantechCommitOptionsJSONObject) {
    dothantechCommitJob(DothantechCommitOptions(
        success = { result -> options.success?.invoke(result) },
        fail = { result -> options.fail?.invoke(result) },
        complete = { result -> options.complete?.invoke(result) },
        GAP_TYPE = options.GAP_TYPE,
        PRINT_DARKNESS = options.PRINT_DARKNESS,
        PRINT_SPEED = options.PRINT_SPEED,
    ))
}

/**
 * Fail and complete run synchronously inside the wrapped call, so the JS side gets both callbacks
 * before this function returns.
 */
fun dothantechEndJobByJs(options: DothantechSimpleOptionsJSONObject) {
    dothantechEndJob(DothantechSimpleOptions(
        success = { result -> options.success?.invoke(result) },
        fail = { result -> options.fail?.invoke(result) },
        complete = { result -> options.complete?.invoke(result) },
    ))
}
