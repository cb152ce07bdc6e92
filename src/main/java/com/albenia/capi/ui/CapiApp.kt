/*
 * Draws the whole app from the view model's state flows. The flows most screens share are
 * collected at the top, while some are collected only in the branch that needs them. For the
 * capture screens, a permission block runs first: it tracks grants, reports them to the view model
 * and, while any permission is missing, shows only the permission gate. Otherwise the destination
 * picks exactly one screen, whose callbacks are the view model's own methods. Values such as
 * formNow or clockReading are plain calls, read anew on each recomposition rather than observed.
 */
package com.albenia.capi.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.albenia.capi.ui.activation.ActivationScreen
import com.albenia.capi.ui.camera.CaptureScreen
import com.albenia.capi.ui.camera.PhotoSelectionScreen
import com.albenia.capi.ui.checkin.CheckInScreen
import com.albenia.capi.ui.checkin.RunningScreen
import com.albenia.capi.ui.checkin.StudyListScreen
import com.albenia.capi.ui.home.DiagnosticsScreen
import com.albenia.capi.ui.home.HomeScreen
import com.albenia.capi.ui.interview.InterviewScreen
import com.albenia.capi.ui.permissions.PermissionGate
import com.albenia.capi.ui.permissions.rememberPermissionController

/** The screens that capture: they run the capture gate and need every permission first. */
private val GATE_SCREENS = setOf(Destination.CHECK_IN_FORM, Destination.CAMERA, Destination.PHOTO_SELECTION)

/**
 * Shows the screen of the view model's destination and hands each screen's actions to the view
 * model.
 */
@Composable
fun CapiApp(viewModel: AppViewModel) {
    // Collecting here makes a change in any of these flows recompose CapiApp, whichever screen is
    // showing.
    val destination by viewModel.destination.collectAsState()
    val message by viewModel.message.collectAsState()
    val registration by viewModel.registration.collectAsState()
    val pending by viewModel.pending.collectAsState()
    val quarantined by viewModel.quarantined.collectAsState()
    val syncInfo by viewModel.syncInfo.collectAsState()
    val update by viewModel.updateState.collectAsState()
    val gateState by viewModel.gateState.collectAsState()
    val session by viewModel.session.collectAsState()
    val draft by viewModel.draft.collectAsState()

    // Kept composed while moving between gate screens, so the gate runs on without a restart.
    if (destination in GATE_SCREENS) {
        // This is remembered only while a gate screen is shown, so leaving the gate screens drops
        // it, and coming back creates it again.
        val permissions = rememberPermissionController()
        // onGateScreensStarted and onGateScreensStopped are wired to the lifecycle only while the
        // destination is one of GATE_SCREENS.
        OnLifecycleStartStop(onStart = viewModel::onGateScreensStarted, onStop = viewModel::onGateScreensStopped)
        // Permissions changed in the system settings are read again on return.
        OnLifecycleResume { permissions.refresh() }
        // allGranted is read on every recomposition, so a refresh that changes it recomposes this
        // block.
        val allGranted = permissions.state.allGranted
        // This runs on first composition and again each time allGranted flips, so the view model
        // hears every change and not only the first.
        LaunchedEffect(allGranted) { viewModel.updatePermissions(allGranted) }
        // The early return keeps the capture screen out of composition entirely until every
        // permission is granted.
        if (!allGranted) {
            PermissionGate(permissions.state, permissions::onAction, permissions::requestAll)
            return
        }
    }

    // Each Destination has its own branch, and a new destination needs a branch here.
    when (destination) {
        // STARTING shows only a centered spinner.
        Destination.STARTING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        Destination.ACTIVATION -> {
            // activating is collected only while the activation screen is shown.
            val activating by viewModel.activating.collectAsState()
            ActivationScreen(activating, message, viewModel::activate, viewModel::dismissMessage)
        }
        Destination.HOME -> HomeScreen(
            registration = registration,
            pending = pending,
            quarantined = quarantined,
            syncInfo = syncInfo,
            update = update,
            message = message,
            onStartCheckIn = viewModel::startCheckIn,
            onSyncNow = viewModel::syncNow,
            onOpenDiagnostics = viewModel::openDiagnostics,
            onDismissMessage = viewModel::dismissMessage,
            onForgetActivation = viewModel::forgetActivation,
        )
        // studies is collected only on the study list.
        Destination.STUDY_LIST -> {
            val studies by viewModel.studies.collectAsState()
            StudyListScreen(
                state = studies,
                message = message,
                onChoose = viewModel::chooseStudy,
                onRetry = viewModel::loadStudies,
                onBack = viewModel::backToHome,
                onDismissMessage = viewModel::dismissMessage,
            )
        }
        // With a null draft, this branch renders nothing. The permission gate above can still
        // appear, because it runs before this when.
        Destination.CHECK_IN_FORM -> draft?.let {
            // now is taken from formNow on each recomposition, not from a flow.
            CheckInScreen(
                draft = it,
                gate = gateState,
                now = viewModel.formNow(),
                message = message,
                onValue = viewModel::setValue,
                onText = viewModel::setText,
                onRefreshLocation = viewModel::readLocation,
                onPhotos = viewModel::startPhotos,
                onSubmit = viewModel::submitCheckIn,
                onLeave = viewModel::leaveForm,
                onDismissMessage = viewModel::dismissMessage,
            )
        }
        // The camera also gets gateState, like the form.
        Destination.CAMERA -> CaptureScreen(
            gateState = gateState,
            session = session,
            message = message,
            onOpenCamera = viewModel::openCamera,
            onSwitchCamera = viewModel::switchCamera,
            onTakePhoto = viewModel::takePhoto,
            onProceedToSelection = viewModel::proceedToSelection,
            onLeave = viewModel::leaveCamera,
            onDiscardSession = viewModel::discardSession,
            onDismissMessage = viewModel::dismissMessage,
        )
        // Without a draft there are no photo categories, so the selection screen gets an empty
        // list.
        Destination.PHOTO_SELECTION -> PhotoSelectionScreen(
            session = session,
            categories = draft?.photoRules.orEmpty(),
            message = message,
            onToggleSelection = viewModel::toggleSelection,
            onSetCategory = viewModel::setCategory,
            onDeletePhoto = viewModel::deletePhoto,
            onBackToCamera = viewModel::backToCamera,
            onConfirm = viewModel::confirmSelection,
            onDismissMessage = viewModel::dismissMessage,
        )
        // running, context and stats are collected only here. INTERVIEW collects context on its
        // own.
        Destination.CHECK_IN_RUNNING -> {
            val running by viewModel.running.collectAsState()
            val context by viewModel.context.collectAsState()
            val stats by viewModel.stats.collectAsState()
            RunningScreen(
                checkIn = running,
                context = context,
                stats = stats,
                now = viewModel.formNow(),
                message = message,
                onStartInterview = viewModel::startInterview,
                onEndCheckIn = viewModel::endCheckIn,
                onOpenDiagnostics = viewModel::openDiagnostics,
                onDismissMessage = viewModel::dismissMessage,
            )
        }
        // interview and context are collected only on this screen.
        Destination.INTERVIEW -> {
            val interview by viewModel.interview.collectAsState()
            val context by viewModel.context.collectAsState()
            // These local copies are needed because delegated properties can't be smart-cast. If
            // either one is null, nothing is drawn.
            val run = interview
            val running = context
            if (run != null && running != null) {
                // finishVerdict is computed on each recomposition.
                InterviewScreen(
                    run = run,
                    questionnaire = running.questionnaire,
                    now = viewModel.formNow(),
                    finishVerdict = viewModel.finishVerdict(),
                    abandonReasons = running.study.definition.abandonReasons,
                    message = message,
                    onAnswer = viewModel::setAnswer,
                    onSpecial = viewModel::setSpecial,
                    onSpecifyText = viewModel::setSpecifyText,
                    onNext = viewModel::nextPage,
                    onBack = viewModel::previousPage,
                    onFinish = viewModel::finishInterview,
                    onAbandon = viewModel::abandonInterview,
                    onDismissMessage = viewModel::dismissMessage,
                )
            }
        }
        // clockReading and anchorOffsetMillis are plain calls, so they update only when something
        // else recomposes this screen.
        Destination.DIAGNOSTICS -> {
            val serverCheck by viewModel.serverCheck.collectAsState()
            DiagnosticsScreen(
                registration = registration,
                pending = pending,
                quarantined = quarantined,
                sync = syncInfo,
                update = update,
                clock = viewModel.clockReading(),
                anchorOffsetMillis = viewModel.anchorOffsetMillis(),
                serverCheck = serverCheck,
                onCheckServer = viewModel::checkServer,
                onBack = viewModel::closeDiagnostics,
            )
        }
    }
}
