package app.delegate

import activityresult.ActivityOutcome
import activityresult.ActivityResultHandler

import analytics.EventConnector

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log

import channels.EventStreamState

import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore

import connectivity.ConnectivityHelper

import construction.InstanceConstructor

import crashevents.EventReceiver

import crashfiles.FileStore

import crashsettings.CrashSettings
import crashsettings.SettingsTransform

import datastore.KeyValueStore
import datastore.MappingCollector

import engine.EngineMessenger

import flow.DataCollector
import flow.DataFlow

import flowguard.GuardedCollector

import flowsource.SourceFlow

import fragment.FragmentCoordinator
import fragment.FragmentHost
import fragment.LaunchedFragment

import inject.InstanceProvider

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.ByteBuffer
import java.util.EnumMap
import java.util.EnumSet
import java.util.HashMap
import java.util.concurrent.CountDownLatch

import jsonerrors.JsonSetupException

import kotlin.coroutines.coroutineContext

import measurement.CompositeHandler
import measurement.CompositeProvider
import measurement.ConsentSource
import measurement.ConsentType
import measurement.LogSink
import measurement.LoggingComponent
import measurement.MeasurementService
import measurement.NetworkCallback
import measurement.UploadHandler

import messaging.CallHandler
import messaging.CallRequest
import messaging.CallResult
import messaging.EventOutput
import messaging.EventStreamHandler
import messaging.IncomingHandler
import messaging.MessageBus
import messaging.QueueOptions
import messaging.ReplyCallback

import org.json.JSONException
import org.json.JSONObject

import pdfsource.PdfSource

import preferences.UpdateTransform

import streams.StreamUtils

/**
 * Holds a single delegate object; [kind] selects which behaviour applies to it.
 */
class DelegateHolder(@JvmField var delegate: Any?, @JvmField val kind: Int) :
    NetworkCallback,
    InstanceProvider,
    SuccessListener,
    FailureListener,
    CanceledListener,
    InstanceConstructor,
    MessageBus,
    DataFlow,
    EventReceiver,
    KeyValueStore,
    PdfSource,
    CallHandler,
    ActivityResultHandler,
    EventStreamHandler {

    /**
     * Leaves the delegate null; the Boolean only gives this constructor a signature distinct from
     * constructor(kind), which would build a default delegate instead.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(kind: Int, withoutDelegate: Boolean) : this(null, kind)

    /**
     * Copies the caller's entries into a fresh map owned by this holder, so later setConsent calls
     * change only this holder's map and never the caller's; the result uses kind 2, the same as
     * constructor(2).
     */
    constructor(consents: EnumMap<ConsentType, ConsentSource?>) :
        this(EnumMap<ConsentType, ConsentSource?>(ConsentType::class.java), 2) {
        @Suppress("UNCHECKED_CAST")
        (delegate as EnumMap<ConsentType, ConsentSource?>).putAll(consents)
    }

    /**
     * Creates the default delegate for the given kind.
     */
    constructor(kind: Int) : this(
        when (kind) {
            // Kinds 2, 8 and 9 get a typed default, and every other kind gets an empty HashMap;
            // the latch for 9 starts at one, so a single countDown releases any waiter.
            2 -> EnumMap<ConsentType, ConsentSource?>(ConsentType::class.java)
            8 -> ConnectivityHelper(7)
            9 -> CountDownLatch(/* count= */ 1)
            else -> HashMap<Any?, Any?>()
        },
        kind,
    )

    /**
     * Wraps the application's manifest meta-data, or an empty bundle when there is none.
     */
    constructor(context: Context) : this(null, 7) {
        // metaData is null when the manifest declares no meta-data; substituting Bundle.EMPTY lets
        // sessionsEnabledFirebaseOption cast and query it without a null check.
        val metaData =
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
        delegate = metaData ?: Bundle.EMPTY
    }

    /**
     * The settings file lives directly under the store's root directory.
     */
    constructor(fileStore: FileStore) :
        this(File(/* parent= */ fileStore.rootDir, /* child= */ "com.crashlytics.settings.json"), 28)

    /**
     * Stores the collecting block with kind 24; collect later runs it through its non-14 branch.
     */
    constructor(block: suspend DataCollector.() -> Unit) : this(block, 24)

    /**
     * Shares the sink through the EventStreamState delegate; onCancel clears the same field, so
     * whatever reads it after a cancel sees null.
     */
    override fun onListen(arguments: Any, eventSink: EventOutput?) {
        (delegate as EventStreamState).eventSink = eventSink
    }

    override fun onCancel(arguments: Any) {
        (delegate as EventStreamState).eventSink = null
    }

    /**
     * Requires an EnumMap delegate (kind 2); any other delegate fails the cast with
     * ClassCastException.
     */
    fun setConsent(key: ConsentType, value: ConsentSource?) {
        @Suppress("UNCHECKED_CAST")
        val enumMap = delegate as EnumMap<ConsentType, ConsentSource?>
        enumMap[key] = value
    }

    /**
     * Stores the consent source that matches the given numeric code; unknown codes give UNSET.
     */
    fun setConsentFromCode(key: ConsentType, code: Int) {
        // For example, code -10 stores MANIFEST, while 5 or any other unlisted code stores UNSET;
        // both -20 and 0 map to API.
        val source =
            when (code) {
                -30 -> ConsentSource.TCF
                -20 -> ConsentSource.API
                -10 -> ConsentSource.MANIFEST
                0 -> ConsentSource.API
                30 -> ConsentSource.INITIALIZATION
                else -> ConsentSource.UNSET
            }
        @Suppress("UNCHECKED_CAST")
        val enumMap = delegate as EnumMap<ConsentType, ConsentSource?>
        enumMap[key] = source
    }

    /**
     * Returns the raw delegate with no copy or check, which is how wrap's value is handed back as
     * an InstanceProvider.
     */
    override fun get(): Any? {
        return delegate
    }

    /**
     * Forwards to the reply variant with a null callback, so both send paths go through one method
     * on the messenger.
     */
    override fun sendMessage(channel: String?, message: IncomingHandler?) {
        (delegate as EngineMessenger).sendMessageWithReply(channel, message, /* callback= */ null)
    }

    override fun sendMessageWithReply(channel: String?, message: IncomingHandler?, callback: CompositeHandler?) {
        (delegate as EngineMessenger).sendMessageWithReply(channel, message, callback)
    }

    /**
     * Same pattern as sendMessage: the one-way buffer send is the result variant with no callback.
     */
    override fun sendBuffer(channel: String?, message: ByteBuffer?) {
        (delegate as EngineMessenger).sendBufferWithResult(channel, message, /* callback= */ null)
    }

    override fun sendBufferWithResult(channel: String?, buffer: ByteBuffer?, callback: ReplyCallback?) {
        (delegate as EngineMessenger).sendBufferWithResult(channel, buffer, callback)
    }

    override fun handleRequest(request: QueueOptions?): CompositeHandler? {
        return (delegate as EngineMessenger).handleRequest(request)
    }

    /**
     * pollLast removes the most recently launched entry, so results are matched last-in-first-out,
     * and the entry is consumed even when its fragment can no longer be found.
     */
    override fun onActivityResult(result: Any?) {
        val outcome = result as ActivityOutcome?
        val manager = delegate as FragmentCoordinator
        val launched: LaunchedFragment? = manager.launchedFragments.pollLast()
        if (launched == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this")
        } else {
            val who = launched.who
            val fragment = manager.fragmentStore.findFragmentByWho(who)
            if (fragment == null) {
                Log.w("FragmentManager", "Activity result delivered for unknown Fragment $who")
            } else {
                // The result is force-unwrapped only here, so a null result throws
                // NullPointerException once a matching fragment exists.
                fragment.handleActivityResult(launched.requestCode, outcome!!.resultCode, outcome.data)
            }
        }
    }

    override val data: DataFlow
        get() = (delegate as KeyValueStore).data

    /**
     * The delegate must be the whole PDF as a ByteArray; the context argument is not used.
     */
    override fun createDocument(context: Context?, core: PdfiumCore, password: String?): PdfDocument {
        return core.newDocument(delegate as ByteArray, password)
    }

    override fun onNetworkResponse(
        url: String?,
        status: Int,
        error: IOException?,
        body: ByteArray?,
        headers: Map<*, *>?,
    ) {
        (delegate as UploadHandler).handleNetworkResponse(url, status, error, body, headers)
    }

    /**
     * Every recorded event goes out under the same fixed origin and event name; only the parameter
     * bundle varies.
     */
    override fun recordEvent(params: Bundle?) {
        (delegate as EventConnector).logEvent("clx", "_ae", params)
    }

    /**
     * Creates an empty EnumSet for the element type of the wrapped parameterized type.
     */
    override fun construct(): Any {
        // Example: for the type EnumSet<Color>, actualTypeArguments[0] is the Color class, so the
        // result is an empty EnumSet<Color>; a raw Type, or an element that is a wildcard or type
        // variable, throws JsonSetupException.
        val type = delegate as Type
        if (type !is ParameterizedType) {
            throw JsonSetupException("Invalid EnumSet type: $type")
        }
        val elementType = type.actualTypeArguments[0]
        if (elementType !is Class<*>) {
            throw JsonSetupException("Invalid EnumSet type: $type")
        }
        @Suppress("UNCHECKED_CAST")
        return EnumSet.noneOf(elementType as Class<Nothing>)
    }

    /**
     * onCanceled, onFailure and onSuccess all count down the same latch, so whichever outcome
     * arrives first releases a thread waiting on it.
     */
    override fun onCanceled() {
        (delegate as CountDownLatch).countDown()
    }

    /**
     * Only the "check" method is answered, with the capabilities of the currently active network;
     * every other method name gets notImplemented.
     */
    override fun onMethodCall(call: CallRequest, result: CallResult) {
        if ("check" == call.method) {
            val manager = (delegate as ConnectivityHelper).value as ConnectivityManager
            val capabilities =
                ConnectivityHelper.listCapabilities(manager.getNetworkCapabilities(manager.activeNetwork))
            result.success(capabilities)
        } else {
            result.notImplemented()
        }
    }

    override fun onFailure(e: Exception) {
        (delegate as CountDownLatch).countDown()
    }

    override fun onSuccess(result: Any?) {
        (delegate as CountDownLatch).countDown()
    }

    /**
     * Wraps the suspend send function in an UpdateTransform so the key-value store can drive it as
     * its collector.
     */
    override suspend fun collectFlow(send: suspend (Any?) -> Any?): Any? {
        val collector = UpdateTransform(send, null)
        return (delegate as KeyValueStore).collectFlow(collector)
    }

    /**
     * Kind 14 treats the delegate as a SourceFlow and maps each value; every other kind treats it
     * as the suspend block stored by the block constructor.
     */
    override suspend fun collect(collector: DataCollector) {
        when (kind) {
            14 -> (delegate as SourceFlow).collect(MappingCollector(collector, 0))
            else -> {
                // The guard captures the caller's coroutine context, and release sits in finally
                // so it runs even when the block throws or is cancelled.
                val guarded = GuardedCollector(collector, coroutineContext)
                try {
                    @Suppress("UNCHECKED_CAST")
                    (delegate as suspend DataCollector.() -> Unit).invoke(guarded)
                } finally {
                    guarded.release()
                }
            }
        }
    }

    /**
     * For kind 2 the text is "1" followed by one code per ConsentType in declaration order, with
     * types missing from the map written as UNSET; for two types with only the first set to API,
     * that gives "1", then API's code, then UNSET's code.
     */
    override fun toString(): String {
        return when (kind) {
            2 ->
                buildString {
                    append("1")
                    for (element in enumValues<ConsentType>()) {
                        @Suppress("UNCHECKED_CAST")
                        val enumMap = delegate as EnumMap<ConsentType, ConsentSource?>
                        val status = enumMap[element] ?: ConsentSource.UNSET
                        append(status.code)
                    }
                }
            else ->
                super.toString()
        }
    }

    /**
     * Requires the Bundle delegate from the Context constructor; null means the key is absent,
     * which callers can tell apart from an explicit false.
     */
    val sessionsEnabledFirebaseOption: Boolean?
        get() {
            val metaData = delegate as Bundle
            return if (metaData.containsKey("firebase_sessions_enabled")) {
                metaData.getBoolean("firebase_sessions_enabled")
            } else {
                null
            }
        }

    fun flush() {
        (delegate as FragmentHost).manager.refreshState()
    }

    @Throws(JSONException::class)
    fun parseSettings(json: JSONObject): CrashSettings {
        // getInt throws JSONException when "settings_version" is missing; version 3 selects one
        // transform, and any other version logs an error and falls back to the default transform.
        val settingsVersion = json.getInt("settings_version")
        val settingsJsonTransform: SettingsTransform =
            when (settingsVersion) {
                3 ->
                    CompositeHandler(23)
                else -> {
                    Log.e(
                        "FirebaseCrashlytics",
                        "Could not determine SettingsJsonTransform for settings version " +
                            settingsVersion +
                            ". Using default settings values.",
                        null,
                    )
                    CompositeProvider(22)
                }
            }
        // The delegate must be a CompositeProvider and is passed to the transform together with
        // the JSON.
        return settingsJsonTransform.buildFromJson(delegate as CompositeProvider, json)
    }

    /**
     * Returns the parsed settings file, or null both when the file is absent and when reading or
     * parsing fails; a failure is logged, not thrown.
     */
    fun readCachedSettings(): JSONObject? {
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null)
        }

        // Declared outside the try so the finally block can close it on every path, including the
        // early returns.
        var fileInputStream: FileInputStream? = null
        try {
            val settingsJsonFile = delegate as File
            if (settingsJsonFile.exists()) {
                fileInputStream = FileInputStream(settingsJsonFile)
                val settingsJson = StreamUtils.streamToString(fileInputStream)
                return JSONObject(settingsJson)
            } else {
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null)
                }
                return null
            }
        } catch (e: Exception) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e)
        } finally {
            StreamUtils.closeOrLog(fileInputStream, "Error while closing settings cache file.")
        }

        return null
    }

    /**
     * Picks the logger sink from the 1-based severity and the two flags, then logs the message
     * with up to three parameters.
     */
    fun dispatchLog(
        severity: Int,
        messageType: String?,
        messageParams: List<Any?>,
        showAlways: Boolean,
        showOnly: Boolean,
    ) {
        // The logger is initialized before any of its sink fields are read.
        val logger = ((delegate as LoggingComponent).scion as MeasurementService).logger
        MeasurementService.ensureInitialized(logger)

        // Severity is 1-based: severity 2 with showAlways false and showOnly true picks
        // level2OnlyLog, and showAlways wins over showOnly; severity 3 and anything outside 1 to 5
        // fall to defaultLog.
        val sink: LogSink =
            when (severity - 1) {
                0 -> logger.level1Log
                1 ->
                    if (showAlways) {
                        logger.level2AlwaysLog
                    } else if (!showOnly) {
                        logger.level2Log
                    } else {
                        logger.level2OnlyLog
                    }
                3 -> logger.level4Log
                4 ->
                    if (showAlways) {
                        logger.level5AlwaysLog
                    } else if (!showOnly) {
                        logger.level5Log
                    } else {
                        logger.level5OnlyLog
                    }
                else -> logger.defaultLog
            }

        // With no parameters, or more than three, only the message type is logged and the
        // parameters are dropped; note that the one-argument sink takes the argument before the
        // type.
        @Suppress("MagicNumber")
        when (messageParams.size) {
            1 -> sink.logOneArg(messageParams[0], messageType)
            2 -> sink.logTwoArgs(messageType, messageParams[0], messageParams[1])
            3 -> sink.logThreeArgs(
                messageType,
                messageParams[0],
                messageParams[1],
                messageParams[2],
            )
            else ->
                sink.log(messageType)
        }
    }

    companion object {
        /**
         * Volatile, so a value written by one thread is seen by other threads without further
         * locking.
         */
        @JvmField
        @Volatile
        var sharedInstance: DelegateHolder? = null

        @JvmStatic
        fun wrap(delegate: Any?): DelegateHolder {
            // Null is rejected up front with a descriptive NullPointerException, so get() on a
            // wrapped holder never returns null.
            if (delegate == null) {
                throw NullPointerException("instance cannot be null")
            }
            return DelegateHolder(delegate, 6)
        }
    }
}
