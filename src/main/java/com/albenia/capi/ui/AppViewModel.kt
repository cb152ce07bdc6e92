/*
 * Holds the app's screen state as StateFlows and moves the operator between screens through a
 * single destination flow. Activation, study choice, the check-in form, the camera and photo
 * selection, the running check-in with its interviews, diagnostics and sync each change their own
 * flows, and screens read those flows and call the public methods. The init block picks the first
 * destination from the stored registration and the running check-in. It also rebuilds the running
 * context whenever the database's running check-in changes, and checks every 30 seconds whether
 * that check-in should end on its own. Interview edits update the in-memory run at once and queue
 * database writes chained through lastWrite, so the writes land in order. An Unauthorized result
 * from the study list or study package calls, or from a manual sync, goes through lostActivation
 * and returns the operator to activation.
 */
package com.albenia.capi.ui

import android.app.Application
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.albenia.capi.BuildConfig
import com.albenia.capi.R
import com.albenia.capi.capture.CaptureGate
import com.albenia.capi.capture.LocationFix
import com.albenia.capi.capture.LocationReader
import com.albenia.capi.capture.LocationResult
import com.albenia.capi.crypto.PhotoSigner
import com.albenia.capi.data.Activation
import com.albenia.capi.data.ActivationOutcome
import com.albenia.capi.data.AppPolicyStore
import com.albenia.capi.data.DeviceRegistration
import com.albenia.capi.data.OperatorText
import com.albenia.capi.data.Registration
import com.albenia.capi.data.local.AppDatabase
import com.albenia.capi.data.local.CheckInEntity
import com.albenia.capi.data.local.InterviewEntity
import com.albenia.capi.data.local.QueueCounts
import com.albenia.capi.data.local.StudyPackageEntity
import com.albenia.capi.data.remote.ApiClient
import com.albenia.capi.data.remote.ApiResult
import com.albenia.capi.data.remote.CheckInRequest
import com.albenia.capi.data.remote.StudySummary
import com.albenia.capi.data.remote.SurveyApi
import com.albenia.capi.data.remote.apiJson
import com.albenia.capi.integrity.IntegrityRecorder
import com.albenia.capi.study.StudyLoadResult
import com.albenia.capi.study.checkin.CheckInForm
import com.albenia.capi.study.checkin.CheckInValues
import com.albenia.capi.study.expr.Value
import com.albenia.capi.study.interview.Answers
import com.albenia.capi.study.model.Question
import com.albenia.capi.study.model.RuleAction
import com.albenia.capi.study.rules.QuotaCounts
import com.albenia.capi.study.rules.RuleVerdict
import com.albenia.capi.study.rules.StudyRules
import com.albenia.capi.sync.Sync
import com.albenia.capi.sync.SyncEngine
import com.albenia.capi.sync.SyncInfo
import com.albenia.capi.sync.SyncOutcome
import com.albenia.capi.sync.SyncState
import com.albenia.capi.time.ClockReading
import com.albenia.capi.time.TrustedClock
import com.albenia.capi.ui.camera.CameraFacing
import com.albenia.capi.ui.camera.CameraSessionState
import com.albenia.capi.ui.camera.CaptureResult
import com.albenia.capi.ui.camera.SessionPhoto
import com.albenia.capi.ui.camera.capturePhoto
import com.albenia.capi.ui.checkin.CheckInDraft
import com.albenia.capi.ui.checkin.LocationState
import com.albenia.capi.ui.checkin.StudyListState
import com.albenia.capi.ui.home.ServerCheck
import com.albenia.capi.ui.interview.InterviewRun
import com.albenia.capi.ui.interview.RunningContext
import com.albenia.capi.ui.interview.RunningStats
import com.albenia.capi.ui.interview.toMessage
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject

/**
 * An AndroidViewModel, so the state survives configuration changes and has the Application for
 * storage, location, camera files and the database. Every coroutine here runs in viewModelScope
 * and is cancelled when the model is cleared.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Camera and permission readiness. openCamera, submitCheckIn (through the draft's blockers)
     * and the gate observer all read its current state.
     */
    private val gate = CaptureGate(application)
    val gateState: StateFlow<CaptureGate.State> = gate.state

    /**
     * Internal, so other code in the same module can reach it; here it is only handed to
     * Activation.
     */
    internal val signer = PhotoSigner()
    private val locationReader = LocationReader(application)
    /**
     * Source of every timestamp in this model: formNow uses trustedNow, and clock readings are
     * stored as JSON when interviews start and close and when check-ins end.
     */
    val clock = TrustedClock(application)
    internal val deviceRegistration = DeviceRegistration(application)
    /**
     * Every backend call goes through this client, which is built with the configured backend URL,
     * the clock and a token source read from the device registration.
     */
    val api = SurveyApi(ApiClient(BuildConfig.BACKEND_URL, clock, ApiTokenSource(deviceRegistration)))
    private val activation = Activation(application, api, deviceRegistration, signer)

    /**
     * One database handle shared by the queue counts, check-ins, interviews and pinned study
     * packages.
     */
    internal val db = AppDatabase.get(application)

    /**
     * STARTING until the init block has read the registration and chosen ACTIVATION,
     * CHECK_IN_RUNNING or HOME.
     */
    internal val _destination = MutableStateFlow(Destination.STARTING)
    val destination = _destination.asStateFlow()

    /**
     * Null means the device is not activated. lostActivation and forgetActivation set it back to
     * null.
     */
    internal val _registration = MutableStateFlow<Registration?>(null)
    val registration = _registration.asStateFlow()

    /** True while a submitted code is being verified; a second submit is ignored meanwhile. */
    private val _activating = MutableStateFlow(false)
    val activating = _activating.asStateFlow()

    /**
     * A single message slot: each new message replaces the previous one, and null hides it.
     */
    internal val _message = MutableStateFlow<UiMessage?>(null)
    val message = _message.asStateFlow()

    // ── Check-in creation ──────────────────────────────────────────────────────

    private val _studies = MutableStateFlow<StudyListState>(StudyListState.Loading)
    /**
     * Set to Loading before each network request, so a second chooseStudy is refused until the
     * request settles.
     */
    val studies = _studies.asStateFlow()

    /**
     * Null while no check-in form is open. While its sending flag is set, edits are ignored and
     * the camera cannot be reopened.
     */
    internal val _draft = MutableStateFlow<CheckInDraft?>(null)
    internal val draft = _draft.asStateFlow()

    // ── Camera session ─────────────────────────────────────────────────────────

    internal val _session = MutableStateFlow(CameraSessionState())
    val session = _session.asStateFlow()

    // ── Sync ───────────────────────────────────────────────────────────────────

    val pending = db.queue().pending()
        .stateIn(viewModelScope, SharingStarted.Eagerly, QueueCounts(0, 0, 0, 0))

    /**
     * Starts at zero counts until the database emits. It is shared eagerly, so syncNow can read
     * the total right after a run.
     */
    val quarantined = db.queue().quarantined()
        .stateIn(viewModelScope, SharingStarted.Eagerly, QueueCounts(0, 0, 0, 0))

    /**
     * Read for its revoked flag by blockedForNewWork and its running flag by syncNow.
     */
    val syncInfo: StateFlow<SyncInfo> = SyncState(application).let { SyncState.info }

    /**
     * Receives integrity checks at startup and whenever an interview starts or closes, plus
     * mock-location reports from the draft and from interviews.
     */
    internal val integrity = IntegrityRecorder(application, clock)

    // ── App lifecycle ──────────────────────────────────────────────────────────────

    private val policy = AppPolicyStore(application)
    /**
     * Used to record "active" after activation and "revoked" when the backend refuses with
     * device_revoked.
     */
    private val syncState = SyncState(application)
    /**
     * Its required flag blocks new check-ins and new interviews in blockedForNewWork.
     */
    val updateState = AppPolicyStore.state

    // ── Running a check-in ────────────────────────────────────────────────────

    val running = db.checkIns().running()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Built from the running check-in and its pinned package. It stays null when nothing runs or
     * when the package is missing, and then interviews cannot start.
     */
    internal val _context = MutableStateFlow<RunningContext?>(null)
    val context = _context.asStateFlow()

    /**
     * Its completed count feeds the per-check-in part of the quota check in startInterview.
     */
    internal val _stats = MutableStateFlow(RunningStats())
    val stats = _stats.asStateFlow()

    /**
     * The interview on screen. Null when none is open; an in-progress interview left this way is
     * resumed by startInterview.
     */
    private val _interview = MutableStateFlow<InterviewRun?>(null)
    val interview = _interview.asStateFlow()

    /** The previous write of this run; each write waits for it so the writes land in order. */
    private var lastWrite: Job? = null

    /**
     * Kept so readLocation can refuse to start a second read while one is still active.
     */
    private var locationJob: Job? = null

    /**
     * Four coroutines start here: the running-check-in observer, the auto-end poll, the startup
     * routing, and the gate observer.
     */
    init {
        viewModelScope.launch {
            // collectLatest drops a context still being built when another running check-in
            // arrives. When no check-in runs, the open interview is reset too; the observer resets
            // the context and the stats, and keeps the stats from the database otherwise.
            running.collectLatest { entity ->
                if (entity == null) _interview.value = null
                CheckInObserver(this@AppViewModel).observe(entity)
            }
        }
        // The delay comes before the check, so nothing ends at launch. With a 30 000 ms interval,
        // a check-in ends at most about 30 seconds after its end time.
        viewModelScope.launch {
            while (true) {
                delay(AUTO_END_CHECK_MILLIS)
                autoEndIfDue()
            }
        }
        // A sync is asked for on every start, whether or not the device is registered.
        Sync.requestNow(application)
        viewModelScope.launch {
            // Reading the registration touches storage, so it runs off the main thread.
            val registered = withContext(Dispatchers.IO) { CurrentRegistration(this@AppViewModel).load() }
            _registration.value = registered
            // Only a registered device looks for a running check-in; otherwise the query is
            // skipped.
            val running = if (registered != null) db.checkIns().runningNow() else null
            // For example, a registered device with an open check-in lands on CHECK_IN_RUNNING;
            // one without a registration goes to ACTIVATION even if rows exist.
            _destination.value = when {
                registered == null -> Destination.ACTIVATION
                running != null -> Destination.CHECK_IN_RUNNING
                else -> Destination.HOME
            }
            // The destination is set before the policy request, so the first screen appears
            // without waiting for the network.
            refreshAppPolicy()
            if (registered != null) {
                // threshold() reads the running context, so it returns null if the observer has
                // not built the context yet.
                integrity.check(running?.id, null, threshold())
            }
        }

        viewModelScope.launch {
            // Each gate state is handed to the observer for as long as the view model lives.
            gate.state.collect(CaptureGateObserver(this@AppViewModel))
        }
    }

    /**
     * Shows Checking while the latest request is in flight; only checkServer changes it.
     */
    private val _serverCheck = MutableStateFlow<ServerCheck>(ServerCheck.Checking)
    val serverCheck = _serverCheck.asStateFlow()
    private var serverCheckJob: Job? = null

    /**
     * Uses the trusted clock when it has a reading, otherwise the device's own time, so form rules
     * and quotas always get some instant.
     */
    fun formNow(): Instant = Instant.ofEpochMilli(clock.trustedNow() ?: System.currentTimeMillis())

    fun dismissMessage() {
        _message.value = null
    }

    /**
     * The gate runs in viewModelScope until onGateScreensStopped stops it or the model is cleared.
     */
    fun onGateScreensStarted() = gate.start(viewModelScope)

    fun onGateScreensStopped() = gate.stop()

    fun updatePermissions(allGranted: Boolean) = gate.updatePermissions(allGranted)

    fun refreshGate() = gate.refreshNow()

    /**
     * The _activating flag is set before the launch, so a second submit made before the first
     * finishes returns at once.
     */
    fun activate(code: String) {
        if (_activating.value) return
        _activating.value = true
        _message.value = null
        viewModelScope.launch {
            val outcome = activation.activate(code)
            // Cleared before the outcome is handled, so the operator can submit again after any
            // failure.
            _activating.value = false
            when (outcome) {
                is ActivationOutcome.Activated -> {
                    // The device is marked active before routing, so the sync state agrees with
                    // the new registration.
                    syncState.deviceState("active")
                    _registration.value = outcome.registration
                    _destination.value = Destination.HOME
                }
                // For the rate-limited case below, the wait is shown in whole minutes rounded up,
                // with 900 seconds assumed when the server gives none: 61 s gives (61 + 59) / 60 =
                // 2 minutes, and 900 s gives 15.
                ActivationOutcome.InvalidCode ->
                    _message.value = UiMessage(R.string.activation_invalid_code, isError = true)
                is ActivationOutcome.RateLimited ->
                    _message.value = UiMessage(
                        R.string.activation_rate_limited,
                        listOf(((outcome.retryAfterSeconds ?: 900) + 59) / 60),
                        isError = true,
                    )
                ActivationOutcome.Outdated ->
                    _message.value = UiMessage(R.string.error_app_outdated, isError = true)
                ActivationOutcome.Offline ->
                    _message.value = UiMessage(R.string.error_offline, isError = true)
                ActivationOutcome.NotConfigured ->
                    _message.value = UiMessage(R.string.error_not_configured, isError = true)
                ActivationOutcome.Failed ->
                    _message.value = UiMessage(R.string.activation_failed, isError = true)
            }
        }
    }

    /**
     * Called on any Unauthorized answer handled here. It clears the stored registration off the
     * main thread, drops an open draft, and sends the operator to activation with an error.
     */
    internal suspend fun lostActivation() {
        withContext(Dispatchers.IO) { deviceRegistration.clear() }
        _registration.value = null
        _draft.value = null
        _message.value = UiMessage(R.string.error_unauthorized, isError = true)
        _destination.value = Destination.ACTIVATION
    }

    // ── Check-in creation ──────────────────────────────────────────────────────

    /** Opens the running check-in if there is one, otherwise the study list. */
    fun startCheckIn() {
        // An open check-in takes precedence: the operator returns to it with no policy refresh or
        // blocking check.
        if (running.value != null) {
            _destination.value = Destination.CHECK_IN_RUNNING
            return
        }
        // The refresh runs in the background; the block check below answers from the policy
        // already stored and does not wait for it.
        viewModelScope.launch { refreshAppPolicy() }

        blockedForNewWork()?.let {
            _message.value = it
            return
        }
        _message.value = null
        _destination.value = Destination.STUDY_LIST
        loadStudies()
    }

    /** Why new work cannot start right now, answered from what the device already knows, or null. */
    private fun blockedForNewWork(): UiMessage? {
        // A required update is checked before revocation, so when both hold the update message is
        // shown.
        if (updateState.value.required) {
            return UiMessage(R.string.update_required, isError = true)
        }
        if (syncInfo.value.revoked) {
            return UiMessage(R.string.refusal_device_revoked, isError = true)
        }
        return null
    }

    /**
     * Unlike checkServer, this refresh does not mark the app outdated on an Outdated answer.
     */
    private suspend fun refreshAppPolicy() {
        val result = api.appPolicy()
        // Any other result keeps the last saved policy.
        if (result is ApiResult.Ok) policy.save(result.value)
    }

    /**
     * Loading is set before the request, so a retry from a failed list shows progress at once.
     */
    fun loadStudies() {
        _studies.value = StudyListState.Loading
        viewModelScope.launch {
            val result = api.studies()
            _studies.value = when (result) {
                is ApiResult.Ok -> StudyListState.Loaded(result.value)
                // The state is not changed here, so the list stays on Loading while lostActivation
                // moves the operator to activation.
                ApiResult.Unauthorized -> {
                    lostActivation()
                    return@launch
                }
                else -> StudyListState.Failed(messageFor(result))
            }
        }
    }

    fun chooseStudy(summary: StudySummary) {
        // Only a loaded list can be chosen from, and switching to Loading right away turns a
        // second tap into a no-op.
        if (_studies.value !is StudyListState.Loaded) return
        _studies.value = StudyListState.Loading
        viewModelScope.launch {
            when (val result = api.studyPackage(summary.study)) {
                is ApiResult.Ok -> {
                    val pkg = result.value
                    // The package's JSON is turned into text once; the same strings are parsed
                    // below and saved, so the stored copy matches what was loaded.
                    val definitionJson = pkg.definition.toString()
                    val fieldworkJson = pkg.fieldwork.toString()
                    // Parsing and checking the study can be heavy, so it runs on the Default
                    // dispatcher.
                    val loaded = withContext(Dispatchers.Default) {
                        StudyLoadTask(definitionJson, fieldworkJson).load()
                    }
                    val study = when (loaded) {
                        is StudyLoadResult.Loaded -> loaded.study
                        is StudyLoadResult.UnsupportedFormat -> {
                            _studies.value = StudyListState.Failed(
                                UiMessage(R.string.error_app_outdated, isError = true),
                            )
                            return@launch
                        }
                        is StudyLoadResult.Invalid -> {
                            // The full list of load errors goes only to the log; the operator sees
                            // a single generic message.
                            Log.e(
                                TAG,
                                "Study ${pkg.study} v${pkg.version} does not load:\n" +
                                    loaded.errors.joinToString("\n"),
                            )
                            _studies.value =
                                StudyListState.Failed(
                                    UiMessage(R.string.checkin_definition_invalid, isError = true),
                                )
                            return@launch
                        }
                    }

                    // A study without a fieldwork revision cannot be pinned, so it is refused like
                    // an invalid definition.
                    val dataRevision = study.fieldwork.revision
                    if (dataRevision == null) {
                        _studies.value = StudyListState.Failed(
                            UiMessage(R.string.checkin_definition_invalid, isError = true),
                        )
                        return@launch
                    }

                    // Kept so that the running check-in can rebuild its context from it.
                    db.studyPackages().save(
                        StudyPackageEntity(
                            study = pkg.study,
                            version = pkg.version,
                            dataRevision = dataRevision,
                            title = summary.title,
                            isDraft = pkg.isDraft,
                            definitionJson = definitionJson,
                            fieldworkJson = fieldworkJson,
                            fetchedAtMillis = System.currentTimeMillis(),
                        ),
                    )

                    // Falls back to interviewer 0 when no registration is held.
                    val interviewer = _registration.value?.interviewerNumber ?: 0
                    val form = CheckInForm(study, interviewer)
                    // A fresh random id per draft. The same id later keys the check-in row and the
                    // mock-location record "checkin:<id>".
                    _draft.value = CheckInDraft(
                        id = UUID.randomUUID().toString(),
                        title = summary.title,
                        version = pkg.version,
                        dataRevision = dataRevision,
                        form = form,
                        rules = StudyRules(study, form),
                    )

                    _studies.value = StudyListState.Loaded(
                        (_studies.value as? StudyListState.Loaded)?.studies ?: emptyList(),
                    )
                    _destination.value = Destination.CHECK_IN_FORM
                    // The location read starts as soon as the form opens, so a fix may be ready by
                    // the time the operator submits.
                    readLocation()
                }
                ApiResult.Unauthorized -> lostActivation()
                else -> _studies.value = StudyListState.Failed(messageFor(result))
            }
        }
    }

    fun backToHome() {
        _destination.value = Destination.HOME
    }

    // ── Server check ───────────────────────────────────────────────────────────

    fun openDiagnostics() {
        _destination.value = Destination.DIAGNOSTICS
        checkServer()
    }

    /**
     * At most one check runs; taps while a request is active are ignored.
     */
    fun checkServer() {
        if (serverCheckJob?.isActive == true) return
        _serverCheck.value = ServerCheck.Checking
        serverCheckJob = viewModelScope.launch {
            val result = api.appPolicy()
            if (result is ApiResult.Ok) policy.save(result.value)
            // Outdated both marks the policy outdated and counts as reached, because the server
            // did answer.
            if (result == ApiResult.Outdated) policy.markOutdated()
            // For example, Unavailable with status 503 shows ServerError(503), while Unavailable
            // with no status shows NoConnection.
            _serverCheck.value = when (result) {
                is ApiResult.Ok, ApiResult.Outdated -> ServerCheck.Reached(System.currentTimeMillis())
                is ApiResult.Refused -> ServerCheck.ServerError(result.status)
                ApiResult.Unauthorized -> ServerCheck.ServerError(401)
                is ApiResult.Unavailable ->
                    result.status?.let { ServerCheck.ServerError(it) } ?: ServerCheck.NoConnection
                ApiResult.NotConfigured -> ServerCheck.NotConfigured
            }
        }
    }

    fun closeDiagnostics() {
        // Returns to the running check-in when one is open, otherwise to home.
        _destination.value = if (running.value != null) Destination.CHECK_IN_RUNNING else Destination.HOME
    }

    /**
     * The full clock reading, as the diagnostics screen can show it.
     */
    fun clockReading(): ClockReading = clock.read()

    fun anchorOffsetMillis(): Long? = clock.anchorOffsetMillis()

    // ── Form ───────────────────────────────────────────────────────────────────

    fun setValue(fieldCode: String, value: Value?) = updateValues {
        // A null value is stored under its code rather than removed from the map.
        it.copy(values = it.values + (fieldCode to value))
    }

    fun setText(key: String, text: String) = updateValues {
        // singleLine runs before truncate, so the 200-character limit applies to the flattened
        // text.
        it.copy(texts = it.texts + (key to OperatorText.truncate(OperatorText.singleLine(text), 200)))
    }

    /** Every edit re-normalizes the form values; a draft being sent is left alone. */
    private fun updateValues(change: (CheckInValues) -> CheckInValues) {
        // The change is applied and then normalized against the current time and the draft's
        // position, so dependent values can be recomputed after every edit.
        _draft.update { draft ->
            if (draft == null || draft.sending) draft
            else draft.copy(
                values = draft.form.normalize(change(draft.values), formNow(), draft.here),
            )
        }
    }

    /** Asks for the fix. Ignored while a read is already running. */
    fun readLocation() {
        // Without an open draft there is nothing to attach the fix to.
        if (_draft.value == null) return
        if (locationJob?.isActive == true) return
        // The Reading state replaces any earlier result, so a stale fix is not shown during a new
        // read.
        _draft.update { it?.copy(location = LocationState.Reading) }
        locationJob = viewModelScope.launch {
            val result = locationReader.read()
            // Done holds either a fix or a failure code; both end the Reading state.
            _draft.update { it?.copy(location = LocationState.Done(result)) }
            val current = _draft.value
            // Recorded against the draft, because no run exists yet.
            if (result is LocationResult.Fix && result.fix.isMock && current != null) {
                // Only a fix flagged as mock is reported; the check-in and interview ids are still
                // unknown, so both are null.
                integrity.mockLocation("checkin:${current.id}", null, null, result.fix)
            }
        }
    }

    /**
     * Drops the draft and reloads the list, so choosing the study again builds a fresh draft with
     * a new id.
     */
    fun leaveForm() {
        _draft.value = null
        _destination.value = Destination.STUDY_LIST
        loadStudies()
    }

    // ── Submission ─────────────────────────────────────────────────────────────

    fun submitCheckIn() {
        // Nothing is sent without a draft, a draft already in flight, blockers from the gate or
        // the current time, or a location fix.
        val draft = _draft.value ?: return
        if (draft.sending) return
        if (draft.blockers(gate.state.value, formNow()).isNotEmpty()) return
        val fix = draft.fix ?: return

        // Marked sending before the launch, so a repeat tap stops at the sending check and edits
        // are ignored while the request runs.
        _draft.value = draft.copy(sending = true)
        _message.value = null
        // Sent to the backend first; committed with the server's confirmation time.
        viewModelScope.launch { submitCheckIn(draft, fix) }
    }

    /** Writes what the operator confirmed: everything is read from [d], not from `_draft.value`. */
    internal suspend fun commitCheckIn(d: CheckInDraft, request: CheckInRequest, confirmedAtMillis: Long) {
        // Called only with a confirmation time, after the request was accepted; the row is stamped
        // with that time rather than the local clock.
        val application = getApplication<Application>()
        // Photo rows are built on the IO dispatcher from the confirmed draft.
        val photos = withContext(Dispatchers.IO) { CheckInPhotoBuilder(application, d).build() }

        // A readable summary of the visible fields, one per line. A choice label is preferred,
        // then the raw value's display, then empty; for example, "Region: North" for a field
        // labeled Region whose chosen option reads North.
        val localFields = d.form.visible(d.values, formNow()).joinToString("\n") { field ->
            val shown = d.form.labelOf(field.code, d.values)
                ?: d.values.values[field.code]?.display()
                ?: ""
            "${field.label}: $shown"
        }

        // The check-in and its photos are written in one call, and the exact request is kept as
        // JSON with it.
        db.checkIns().insertWithPhotos(
            CheckInEntity(
                d.id,
                request.study,
                d.version,
                d.dataRevision,
                d.title,
                localFields,
                apiJson.encodeToString(CheckInRequest.serializer(), request),
                confirmedAtMillis,
                null,
                null,
                false,
            ),
            photos,
        )

        // The camera session is reset only after the photos were built and inserted; a sync is
        // then asked for so the new check-in can be sent.
        discardSession()
        Sync.requestNow(getApplication<Application>())
    }

    // ── Stopping ───────────────────────────────────────────────────────────────

    fun endCheckIn() {
        // A manual end runs at once, with no check for an interview still in progress.
        viewModelScope.launch { endRunning(END_MANUAL) }
    }

    private suspend fun endRunning(reason: String) {
        // Without a running check-in there is nothing to end. Otherwise the end is stored with a
        // clock reading and a reason, a sync is asked for, and any open interview is closed on
        // screen.
        val current = running.value ?: return
        db.checkIns().end(current.id, apiJson.encodeToString(ClockReading.serializer(), clock.read()), reason)
        Sync.requestNow(getApplication<Application>())
        _interview.value = null
        _destination.value = Destination.HOME
    }

    /**
     * Does nothing without a context or before its end time. For example, with an end time of
     * 18:00 and a poll at 18:00:20, the check-in ends with reason "auto" unless an interview is
     * still in progress.
     */
    internal suspend fun autoEndIfDue() {
        val context = _context.value ?: return
        if (formNow() < context.endsAt) return
        // An interview still in progress keeps the check-in running.
        if (db.interviews().inProgress(context.checkIn.id) != null) return
        endRunning(END_AUTO)
        _message.value = UiMessage(
            R.string.running_auto_ended,
            listOf(StudyRules.fill("{to}", null, context.endsAt, context.study.zone)),
        )
    }

    // ── Running a check-in ────────────────────────────────────────────────────

    internal suspend fun buildContext(checkIn: CheckInEntity): RunningContext? {
        // The package is looked up by the same study, version and data revision that chooseStudy
        // saved, so the context uses exactly the definition the check-in was created with.
        val packageEntity = db.studyPackages().get(
            checkIn.study,
            checkIn.definitionVersion,
            checkIn.dataRevision,
        )
        // Without its pinned package the check-in cannot be interpreted; the caller then has no
        // context, and interviews refuse to start.
        if (packageEntity == null) {
            Log.e(TAG, "No pinned package for check-in ${checkIn.id}")
            return null
        }
        // Building the context parses the saved JSON, so it runs on the Default dispatcher.
        return withContext(Dispatchers.Default) { RunningContextBuilder(packageEntity, checkIn, this@AppViewModel).build() }
    }

    fun backToRunning() {
        _destination.value = Destination.CHECK_IN_RUNNING
    }

    // ── Interviews ─────────────────────────────────────────────────────────────

    fun startInterview() {
        // The context check comes first, then the same block check used for new check-ins.
        val context = _context.value
        if (context == null) {
            _message.value = UiMessage(R.string.running_context_missing, isError = true)
            return
        }
        blockedForNewWork()?.let {
            _message.value = it
            return
        }
        viewModelScope.launch {
            val interviews = db.interviews()
            // An interview left open is resumed instead of starting a new one.
            interviews.inProgress(context.checkIn.id)?.let {
                resume(context, it)
                return@launch
            }

            val now = formNow()
            val completed = _stats.value.completed
            val rules = context.rules
            // The quota combines interviews completed in this check-in, from the stats, with those
            // completed in the whole study, from the database.
            val quota = QuotaCounts(completed, interviews.completedInStudy(context.checkIn.study))
            // Checked before anything is written.
            (rules.check(
                RuleAction.INTERVIEW_START,
                context.values,
                context.startedAt,
                now,
                quota,
                now,
            ) as? RuleVerdict.Blocked)?.let {
                _message.value = it.toMessage()
                return@launch
            }

            val questionnaire = context.questionnaire
            // A new interview starts from empty answers normalized at the current time, so derived
            // answers exist before the first page.
            val answers = questionnaire.normalize(Answers(), now, now)
            // The starting page is the first page nextPage returns from index 0, or 0 when it
            // returns none.
            val interview = InterviewEntity(
                UUID.randomUUID().toString(),
                context.checkIn.id,
                context.checkIn.definitionVersion,
                context.checkIn.dataRevision,
                1,
                STATE_IN_PROGRESS,
                apiJson.encodeToString(ClockReading.serializer(), clock.read()),
                now.toEpochMilli(),
                null,
                null,
                answers.toJson().toString(),
                "{}",
                null,
                null,
                questionnaire.nextPage(0, answers, now, now) ?: 0,
                0,
            )
            // The row is saved and awaited before the interview appears, so a crash right after
            // start still leaves an in-progress row to resume.
            interviews.save(interview)
            _interview.value = InterviewRun(interview, answers, emptyMap(), interview.page, now)
            _message.value = null
            _destination.value = Destination.INTERVIEW

            // The location is read in the background after the interview is shown, so a slow fix
            // does not delay the first page.
            recordStartLocation(interview.id)
            integrity.check(context.checkIn.id, interview.id, threshold())
        }
    }

    /**
     * The study parameter is used only when it is a duration; a missing parameter or any other
     * type yields null.
     */
    private fun threshold(): Duration? =
        (_context.value?.study?.parameters?.get("clock_change_threshold") as? Value.Duration)?.value

    /**
     * Rebuilds the run from the stored row: the answers from their JSON, the answer timestamps,
     * the page and the start time.
     */
    private fun resume(context: RunningContext, entity: InterviewEntity) {
        val questionnaire = context.questionnaire
        _interview.value = InterviewRun(
            entity = entity,
            answers = questionnaire.answersFromJson(
                apiJson.parseToJsonElement(entity.answersJson) as JsonObject,
            ),
            // Unreadable stamps fall back to none.
            answeredAt = runCatching {
                apiJson.decodeFromString(ANSWERED_AT, entity.answeredAtJson)
            }.getOrDefault(emptyMap()),
            page = entity.page,
            startedAt = Instant.ofEpochMilli(entity.startedAtMillis),
        )
        _message.value = null
        _destination.value = Destination.INTERVIEW
    }

    /**
     * The read can finish after the interview was closed or left, so the write below depends on
     * what is open by then.
     */
    private fun recordStartLocation(interviewId: String) {
        viewModelScope.launch {
            val json = when (val location = locationReader.read()) {
                is LocationResult.Fix -> {
                    if (location.fix.isMock) {
                        // The mock report is keyed by interview and carries the check-in id when a
                        // context exists.
                        integrity.mockLocation(
                            "interview:$interviewId",
                            _context.value?.checkIn?.id,
                            interviewId,
                            location.fix,
                        )
                    }
                    apiJson.encodeToString(LocationFix.serializer(), location.fix)
                }
                is LocationResult.Unavailable ->
                    apiJson.encodeToString(LOCATION_ERROR, mapOf("locationError" to location.code))
            }
            // Once the run is no longer open, the location is written straight to the database.
            val current = _interview.value?.takeIf { it.entity.id == interviewId }
            // While the run is still open, the location goes through persist, which keeps it in
            // the ordered write chain and raises the revision like any edit.
            if (current != null) {
                persist(current.copy(entity = current.entity.copy(locationJson = json)))
            } else {
                // The closing write is waited for, so the row read here is the closed one.
                lastWrite?.join()
                val interviews = db.interviews()
                // The row is updated only if it exists, with its revision raised by one.
                interviews.get(interviewId)?.let {
                    interviews.save(it.copy(revision = it.revision + 1, locationJson = json))
                }
            }
        }
    }

    /**
     * Each answer also stamps its variable's answeredAt time in changeAnswers.
     */
    fun setAnswer(variable: String, value: Value?) =
        changeAnswers(variable) { it.with(variable, value) }

    /** Clears the question's own answer and stores the special code in its special variable. */
    fun setSpecial(question: Question, code: Long?) {
        // Without a questionnaire there is no special variable to write, so the call is ignored.
        val questionnaire = _context.value?.questionnaire ?: return
        changeAnswers(question.code) {
            it.with(question.code, null)
                .with(questionnaire.specialVariable(question), code?.let { value -> Value.Integer(value) })
        }
    }

    /**
     * Text that is empty after cleaning clears the answer; otherwise at most MAX_TEXT (500)
     * characters are kept.
     */
    fun setSpecifyText(variable: String, text: String) = changeAnswers(variable) {
        val clean = OperatorText.truncate(OperatorText.singleLine(text), MAX_TEXT)
        it.with(variable, if (clean.isEmpty()) null else Value.Text(clean))
    }

    /**
     * Only an in-progress interview can change. The edited answers are normalized against the
     * interview's own start time, and answeredAt keeps the latest time for each variable.
     */
    private fun changeAnswers(variable: String, change: (Answers) -> Answers) {
        val run = _interview.value ?: return
        val context = _context.value ?: return
        val questionnaire = context.questionnaire ?: return
        if (run.entity.state != STATE_IN_PROGRESS) return
        val now = formNow()
        val edited = run.copy(
            answers = questionnaire.normalize(change(run.answers), now, run.startedAt),
            answeredAt = run.answeredAt + (variable to now.toEpochMilli()),
        )
        persist(edited)
    }

    /**
     * Problems on the current page hold the operator there. The next page is searched from the
     * following index, and when none remains the call does nothing, since closing belongs to
     * finishInterview.
     */
    fun nextPage() {
        val run = _interview.value ?: return
        val context = _context.value ?: return
        val questionnaire = context.questionnaire ?: return
        val now = formNow()
        val page = questionnaire.pages[run.page]
        if (questionnaire.problems(page, run.answers, now, run.startedAt).isNotEmpty()) return
        val next = questionnaire.nextPage(run.page + 1, run.answers, now, run.startedAt) ?: return
        persist(run.copy(page = next))
    }

    /**
     * When no earlier page exists, the interview is left unclosed, and a later startInterview
     * resumes it.
     */
    fun previousPage() {
        val run = _interview.value ?: return
        val context = _context.value ?: return
        val questionnaire = context.questionnaire ?: return
        val now = formNow()
        val previous =
            questionnaire.previousPage(run.page, run.answers, now, run.startedAt) ?: return leaveInterview()
        persist(run.copy(page = previous))
    }

    fun leaveInterview() {
        _interview.value = null
        _destination.value = Destination.CHECK_IN_RUNNING
    }

    /**
     * Without a context, finishing is allowed. Otherwise the finish rules see the interview's
     * start as well as the check-in's values and start.
     */
    fun finishVerdict(): RuleVerdict {
        val context = _context.value ?: return RuleVerdict.Allowed
        return context.rules.check(
            RuleAction.INTERVIEW_FINISH,
            context.values,
            context.startedAt,
            formNow(),
            interviewStart = _interview.value?.startedAt,
        )
    }

    /**
     * Finishing requires the current page to be free of problems and to be the last page nextPage
     * can reach.
     */
    fun finishInterview() {
        val run = _interview.value ?: return
        val context = _context.value ?: return
        val questionnaire = context.questionnaire ?: return
        val now = formNow()
        val page = questionnaire.pages[run.page]
        if (questionnaire.problems(page, run.answers, now, run.startedAt).isNotEmpty()) return
        if (questionnaire.nextPage(run.page + 1, run.answers, now, run.startedAt) != null) return

        // Checked before the interview is closed, so a blocked finish leaves it open.
        (finishVerdict() as? RuleVerdict.Blocked)?.let {
            _message.value = it.toMessage()
            return
        }

        // Completed interviews close with no abandon code or text.
        close(run, STATE_COMPLETED, null, null)
        _message.value = UiMessage(R.string.interview_completed)
    }

    /**
     * The abandon text is flattened and capped at MAX_TEXT; blank text is stored as null.
     */
    fun abandonInterview(code: Int, text: String?) {
        val run = _interview.value ?: return
        close(
            run,
            STATE_ABANDONED,
            code,
            text?.let { OperatorText.truncate(OperatorText.singleLine(it), MAX_TEXT) }?.takeIf { it.isNotBlank() },
        )
        _message.value = UiMessage(R.string.interview_abandoned)
    }

    /**
     * The closing clock reading and the state are set on the entity and written through persist.
     * The run is then dropped from screen, and an integrity check follows in the background.
     */
    private fun close(run: InterviewRun, state: String, abandonCode: Int?, abandonText: String?) {
        val closed = run.entity.copy(
            state = state,
            endedClockJson = apiJson.encodeToString(ClockReading.serializer(), clock.read()),
            abandonCode = abandonCode,
            abandonText = abandonText,
        )
        persist(run.copy(entity = closed))
        _interview.value = null
        _destination.value = Destination.CHECK_IN_RUNNING
        viewModelScope.launch {
            integrity.check(closed.checkInId, closed.id, threshold())
        }
    }

    /**
     * Every call raises the revision by one and serializes the answers, timestamps and page into
     * the entity, so the stored row always matches the latest in-memory run.
     */
    private fun persist(run: InterviewRun) {
        val revisioned = run.entity.copy(
            revision = run.entity.revision + 1,
            answersJson = run.answers.toJson().toString(),
            answeredAtJson = apiJson.encodeToString(ANSWERED_AT, run.answeredAt),
            page = run.page,
        )
        // A closed run is stored but no longer shown.
        if (revisioned.state == STATE_IN_PROGRESS) {
            _interview.value = run.copy(entity = revisioned)
        }
        // The previous write's job is handed to the new one, which waits for it; overlapping
        // writes therefore cannot reorder revisions.
        val earlier = lastWrite
        lastWrite = viewModelScope.launch { persist(earlier, revisioned) }
    }

    // ── Camera ────────────────────────────────────────────────────────────────

    fun startPhotos() {
        // Blocked while the draft is being sent, because the photos are already part of the
        // request.
        if (_draft.value?.sending == true) return
        _message.value = null
        _destination.value = Destination.CAMERA
    }

    /**
     * Closing the camera keeps the working photos, so the operator can come back to them.
     */
    fun leaveCamera() {
        _session.update { it.copy(isCameraOpen = false) }
        _message.value = null
        _destination.value = Destination.CHECK_IN_FORM
    }

    /**
     * Selection needs at least one working photo.
     */
    fun proceedToSelection() {
        if (_session.value.workingPhotos.isEmpty()) return
        _session.update { it.copy(isCameraOpen = false) }
        _message.value = null
        _destination.value = Destination.PHOTO_SELECTION
    }

    /** Returns from selection to capture without confirming: nothing is signed, nothing saved. */
    fun backToCamera() {
        _message.value = null
        _destination.value = Destination.CAMERA
    }

    /**
     * The gate is refreshed before it is read, so a permission granted a moment ago counts.
     */
    fun openCamera() {
        gate.refreshNow()
        if (!gate.state.value.isOpen) {
            _message.value = UiMessage(R.string.camera_cannot_open, isError = true)
            return
        }
        _message.value = null
        _session.update { it.copy(isCameraOpen = true) }
    }

    /**
     * Ignored unless the camera is open and no selection is being processed; it flips between back
     * and front.
     */
    fun switchCamera() {
        _session.update {
            if (!it.isCameraOpen || it.isBusy) it
            else it.copy(
                cameraFacing = if (it.cameraFacing == CameraFacing.BACK) CameraFacing.FRONT else CameraFacing.BACK,
            )
        }
    }

    /**
     * Guards against a closed camera, a capture already in progress or a busy session, and caps
     * the session at MAX_WORKING_PHOTOS.
     */
    fun takePhoto(imageCapture: ImageCapture) {
        val s = _session.value
        if (!s.isCameraOpen || s.isCapturingPhoto || s.isBusy) return
        if (s.workingPhotos.size >= CameraSessionState.MAX_WORKING_PHOTOS) {
            _message.value = UiMessage(R.string.camera_limit, listOf(CameraSessionState.MAX_WORKING_PHOTOS), isError = true)
            return
        }

        val id = UUID.randomUUID().toString()
        // The file lives in the session cache directory, named by a fresh id. The system time and
        // the clock reading are both taken when the button is pressed, before the capture runs.
        val photo = SessionPhoto(
            id = id,
            filePath = File(sessionDir(), "$id.jpg").absolutePath,
            cameraFacing = s.cameraFacing,
            captureMillis = System.currentTimeMillis(),
            clock = clock.read(),
        )

        // Set before the launch so a second press is refused until this capture returns.
        _session.update { it.copy(isCapturingPhoto = true) }
        viewModelScope.launch {
            val result = capturePhoto(getApplication<Application>(), imageCapture, File(photo.filePath))
            // Only a saved capture joins the working photos; every result clears the capturing
            // flag.
            _session.update {
                if (result == CaptureResult.Saved) it.copy(
                    isCapturingPhoto = false,
                    workingPhotos = it.workingPhotos + photo,
                ) else it.copy(isCapturingPhoto = false)
            }
            _message.value = when (result) {
                CaptureResult.Saved -> null
                CaptureResult.TooLarge ->
                    UiMessage(R.string.camera_photo_too_large, isError = true)
                is CaptureResult.Failed ->
                    UiMessage(R.string.camera_photo_failed, isError = true)
            }
        }
    }

    // ── Photo selection ────────────────────────────────────────────────────────

    fun toggleSelection(photoId: String) = _session.update { s ->
        if (s.isBusy || s.workingPhotos.none { it.id == photoId }) s
        else if (s.isSelected(photoId)) s.copy(selectedPhotoIds = s.selectedPhotoIds - photoId)
        else s.copy(selectedPhotoIds = s.selectedPhotoIds + photoId)
    }

    /**
     * Ignored while a selection is being processed, so the categories cannot change during that
     * work.
     */
    fun setCategory(photoId: String, category: String) = _session.update { s ->
        if (s.isBusy) s
        else s.copy(workingPhotos = s.workingPhotos.map {
            if (it.id == photoId) it.copy(category = category) else it
        })
    }

    /**
     * The photo leaves the working list, the selection and the draft's confirmed photos; its file
     * is deleted on the IO dispatcher.
     */
    fun deletePhoto(photoId: String) {
        val photo = _session.value.workingPhotos.find { it.id == photoId } ?: return
        _session.update {
            it.copy(
                workingPhotos = it.workingPhotos.filterNot { p -> p.id == photoId },
                selectedPhotoIds = it.selectedPhotoIds - photoId,
            )
        }
        // A deleted photo does not stay in the confirmed list it was removed from.
        _draft.update { it?.copy(photos = it.photos.filterNot { p -> p.id == photoId }) }
        viewModelScope.launch(Dispatchers.IO) { deletePhotoFile(photo) }
    }

    /**
     * The list is read before the reset, so the files of every working photo are deleted even
     * though the state is already empty.
     */
    fun discardSession() {
        val photos = _session.value.workingPhotos
        _session.value = CameraSessionState()
        _draft.update { it?.copy(photos = emptyList()) }
        viewModelScope.launch(Dispatchers.IO) { discardSessionFiles(photos) }
    }

    /**
     * Needs a draft, an idle session and a selection that meets the draft's photo rules. The
     * session and draft seen here are what the photos are built from.
     */
    fun confirmSelection() {
        val working = _session.value
        val draft = _draft.value ?: return
        if (working.isBusy || working.selectionProblem(draft.photoRules) != null) return

        _session.update { it.copy(isBusy = true) }
        viewModelScope.launch {
            // Any failure while building the photos ends up in onFailure below instead of escaping
            // the coroutine.
            runCatching {
                withContext(Dispatchers.Default) { buildDraftPhotos(working, draft) }
            }
                .also {
                    // The busy flag is cleared whether building succeeded or failed, so the
                    // operator can retry.
                    _session.update { s -> s.copy(isBusy = false) }
                }
                .onSuccess { accepted ->
                    _draft.update { it?.copy(photos = accepted) }
                    _destination.value = Destination.CHECK_IN_FORM
                }
                .onFailure { error ->
                    Log.e(TAG, "Signing failed", error)
                    _message.value = UiMessage(R.string.selection_signing_failed, isError = true)
                }
        }
    }

    // ── Sync ───────────────────────────────────────────────────────────────────

    fun syncNow() {
        // A manual sync is refused while one is already running.
        if (syncInfo.value.running) return
        viewModelScope.launch {
            val outcome = SyncEngine.get(getApplication<Application>()).run()
            // A 401 ends the registration, as on every other call.
            if (outcome == SyncOutcome.UNAUTHORIZED) return@launch lostActivation()
            // For example, a finished run with 3 quarantined items shows the quarantine message
            // with 3; with none it shows plain success.
            _message.value = when (outcome) {
                SyncOutcome.DONE ->
                    if (quarantined.value.total > 0) UiMessage(
                        R.string.sync_done_with_quarantine,
                        listOf(quarantined.value.total),
                    ) else UiMessage(R.string.sync_done)
                SyncOutcome.RETRY -> UiMessage(R.string.sync_retry, isError = true)
                SyncOutcome.UNAUTHORIZED -> UiMessage(R.string.error_unauthorized, isError = true)
                SyncOutcome.NOT_READY -> UiMessage(R.string.error_not_configured, isError = true)
            }
        }
    }

    /**
     * Lets code elsewhere in the module turn a result into a message with the same side effects as
     * here.
     */
    internal fun ApiResult<*>.messageFor(): UiMessage = messageFor(this)

    /**
     * Besides choosing the text, this records a revoked device and an outdated app locally, so
     * blockedForNewWork and the policy state see them on later calls.
     */
    private fun messageFor(result: ApiResult<*>): UiMessage {
        // A revoked device is marked locally too.
        if (result is ApiResult.Refused && result.code == "device_revoked") {
            syncState.deviceState("revoked")
        }
        if (result == ApiResult.Outdated) policy.markOutdated()
        return messageText(result)
    }

    /**
     * Refusal codes map to their own texts, and unknown codes get a generic refusal. Unavailable
     * and any other result not listed read as offline.
     */
    private fun messageText(result: ApiResult<*>): UiMessage =
        when (result) {
            is ApiResult.Refused -> UiMessage(
                when (result.code) {
                    "device_revoked" -> R.string.refusal_device_revoked
                    "outside_fieldwork" -> R.string.refusal_outside_fieldwork
                    "study_not_assigned" -> R.string.refusal_study_not_assigned
                    "rule_violation" -> R.string.refusal_rule_violation
                    "invalid_fields" -> R.string.refusal_invalid_fields
                    CODE_DEFINITION_NOT_CURRENT -> R.string.refusal_definition_not_current
                    "mock_location" -> R.string.checkin_location_mock
                    "study_not_ready" -> R.string.refusal_study_not_ready
                    else -> R.string.refusal_other
                },
                isError = true,
            )
            ApiResult.Outdated -> UiMessage(R.string.error_app_outdated, isError = true)
            ApiResult.NotConfigured -> UiMessage(R.string.error_not_configured, isError = true)
            ApiResult.Unauthorized -> UiMessage(R.string.error_unauthorized, isError = true)
            else -> UiMessage(R.string.error_offline, isError = true)
        }

    /**
     * The deletion is called directly rather than launched, because viewModelScope is already
     * cancelled when onCleared runs.
     */
    override fun onCleared() {
        // Photos never confirmed are removed with the session.
        discardSessionFiles(_session.value.workingPhotos)
        super.onCleared()
    }

    /**
     * mkdirs runs on every call, so the directory exists even after the cache was cleared.
     */
    private fun sessionDir(): File =
        File(getApplication<Application>().cacheDir, SESSION_DIR).apply { mkdirs() }

    /**
     * Unlike lostActivation, no error is shown and the open draft is kept.
     */
    fun forgetActivation() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { deviceRegistration.clear() }
            _registration.value = null
            _message.value = null
            _destination.value = Destination.ACTIVATION
        }
    }

    /**
     * The state and end-reason strings are written to stored rows, so changing them changes what
     * the database holds.
     */
    private companion object {
        const val TAG = "AppViewModel"
        const val SESSION_DIR = "camera-session"
        const val AUTO_END_CHECK_MILLIS = 30_000L
        const val MAX_TEXT = 500
        const val END_AUTO = "auto"
        const val END_MANUAL = "manual"
        const val STATE_IN_PROGRESS = "in_progress"
        const val STATE_COMPLETED = "completed"
        const val STATE_ABANDONED = "abandoned"
        const val CODE_DEFINITION_NOT_CURRENT = "definition_not_current"

        /**
         * Maps each answer variable to the epoch milliseconds of its last change.
         */
        val ANSWERED_AT: KSerializer<Map<String, Long>> = MapSerializer(String.serializer(), Long.serializer())
        /**
         * Encodes a failed location read as a one-entry object holding the failure code under
         * "locationError".
         */
        val LOCATION_ERROR: KSerializer<Map<String, String>> = MapSerializer(String.serializer(), String.serializer())
    }
}
