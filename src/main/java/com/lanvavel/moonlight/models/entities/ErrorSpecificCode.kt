/*
 * Each code is "<HTTP status>.<case>", so the codes of one status share a prefix. For example,
 * 401.1 and 401.2 are both authentication errors. The detailedCode is what gets compared with
 * Error.code.
 */
package com.lanvavel.moonlight.models.entities

/**
 * Error codes the app knows, as "<http status>.<case>". Errors with one of these codes are shown
 * as alerts unless a screen takes the code over (see ErrorManager).
 */
enum class ErrorSpecificCode(val detailedCode: String) {
    /**
     * The only code with no status prefix.
     */
    LOCAL_ERROR("0"),
    INVALID_PARAMETERS("400.1"),
    EMAIL_INVALID("400.2"),
    EMAIL_ALREADY_USED("400.3"),
    PASSWORD_INVALID("400.4"),
    FIRSTNAME_INVALID("400.5"),
    API_AUTHENTICATION_REQUIRED("401.1"),
    BAD_CREDENTIALS("401.2"),
    WALLET_EMPTY("402.1"),
    DAILY_REWARD_REACHED("403.1"),
    ACTION_FORBIDDEN("403.2"),
    NOT_FOUND("404.1"),
    FACEBOOK_NO_ACCOUNT("404.2"),
    APP_UPDATE_REQUIRED("426.1"),
    INTERNAL_SERVER_ERROR("500.1")
}
