package io.cyvavio.android.secondfactor

/**
 * Watches for pending approvals through the view model.
 *
 * @param vm The approvals view model to watch with.
 */
internal suspend fun approvalWatch(vm: ApprovalsViewModel) {
    // Uses the view model's default watch interval.
    vm.watch()
}
