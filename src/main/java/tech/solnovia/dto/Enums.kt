/*
 * Enums shared by requests and results: check types, all made for the WAGERING licence, with tests
 * for first and force checks; then check phase, mode, force job status and metric kinds.
 */
package tech.solnovia.dto

enum class CheckRequestType(private val license: String) {
    WAGERING_START("WAGERING"),
    INTERVAL("WAGERING"),
    FORCE("WAGERING");

    /** The licence that a check of this type is made for. */
    fun getLicense() = license

    fun isFirstCheck() = this == WAGERING_START

    fun isForceCheck() = this == FORCE
}

enum class CheckPhase { INITIAL, RECHECK }

enum class Mode { SDK, VERIFY }

enum class ForceCheckStatus { PENDING, COMPLETED, FAILED }

enum class MetricType {
    SYNC_CHECK_TIME,
    JURISDICTION_AREA_CHECK_TIME,
    INIT_FORCE_TIME,
    FORCE_RESULT_TIME,
    TIME_FROM_SESSION_START,
}
