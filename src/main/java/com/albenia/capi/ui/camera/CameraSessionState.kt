package com.albenia.capi.ui.camera

/**
 * The working set for a photo session: the working photo copies, the current selection, the camera
 * overlay, and in-flight flags. A photo's chosen category lives on its [SessionPhoto.category], and
 * the selected photos are derived from [selectedPhotoIds] rather than stored twice.
 */
data class CameraSessionState(
    val isCameraOpen: Boolean = false,
    /** Which camera the open viewfinder is bound to. */
    val cameraFacing: CameraFacing = CameraFacing.BACK,
    val workingPhotos: List<SessionPhoto> = emptyList(),
    /** Ids of the selected working photos. */
    val selectedPhotoIds: Set<String> = emptySet(),
    val isCapturingPhoto: Boolean = false,
    val isBusy: Boolean = false,
) {
    /** Selected photos, in working-photo order. */
    val selectedPhotos: List<SessionPhoto> get() = workingPhotos.filter { it.id in selectedPhotoIds }

    fun isSelected(photoId: String): Boolean = photoId in selectedPhotoIds

    /** The effective category of a photo: its own, or the code of the only rule when there is exactly one. */
    fun categoryOf(photo: SessionPhoto, rules: List<PhotoCategoryRule>): String? =
        photo.category ?: rules.singleOrNull()?.code

    /** The first problem with the current selection, or null when it satisfies every rule. */
    fun selectionProblem(rules: List<PhotoCategoryRule>): SelectionProblem? {
        // Read once: the getter filters workingPhotos again on every access.
        val selected = selectedPhotos
        if (selected.isEmpty()) return SelectionProblem.NothingSelected
        // With exactly one rule every photo falls back to its code, so this counts only when there
        // are zero or several rules.
        val uncategorized = selected.count { categoryOf(it, rules) == null }
        if (uncategorized > 0) return SelectionProblem.MissingCategory(uncategorized)
        // Rules are checked in list order and only the first failure is returned; a photo whose
        // category matches no rule's code is not flagged.
        rules.forEach { rule ->
            val count = selected.count { categoryOf(it, rules) == rule.code }
            if (count < rule.min) return SelectionProblem.TooFew(rule, count)
            val max = rule.max
            if (max != null && count > max) return SelectionProblem.TooMany(rule, count)
        }
        return null
    }

    companion object {
        const val MAX_WORKING_PHOTOS = 30
    }
}
