package com.albenia.capi.data.remote

import kotlinx.serialization.builtins.ListSerializer

/** High-level endpoint calls. */
class SurveyApi(private val client: ApiClient) {

    /** The app's access policy. */
    suspend fun appPolicy(): ApiResult<AppPolicy> = client.get("/app", AppPolicy.serializer(), false)

    /** Redeems an activation code. */
    suspend fun activate(request: ActivateRequest): ApiResult<ActivateResponse> =
        client.post("/activate", request, ActivateRequest.serializer(), ActivateResponse.serializer(), false)

    /** Catalog of published studies. */
    suspend fun studies(): ApiResult<List<StudySummary>> =
        client.get("/studies", ListSerializer(StudySummary.serializer()))

    /** The package for one study. */
    suspend fun studyPackage(study: String): ApiResult<StudyPackageDto> =
        client.get("/studies/$study/package", StudyPackageDto.serializer())

    /** Uploads one check-in. */
    suspend fun createCheckIn(request: CheckInRequest): ApiResult<CheckInConfirmation> =
        client.post("/checkins", request, CheckInRequest.serializer(), CheckInConfirmation.serializer())

    /**
     * The code is a const val, so its string is copied into each caller at compile time. Changing
     * it changes every match against it, and callers built separately keep the old text until they
     * are rebuilt.
     */
    companion object {
        /** Error code of a rejected activation. */
        const val CODE_ACTIVATION_INVALID = "activation_code_invalid"
    }
}
