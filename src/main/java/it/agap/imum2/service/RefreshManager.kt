/*
 * Refreshes storage quotas for a list of mailboxes one account at a time. Progress is reported
 * before each fetch and the result after it. For qualifying OAuth2 accounts, fetchOne first gets a
 * fresh access token and then queries the quota through ImapClient. A volatile flag set by cancel
 * and reset by refreshAll stops the loop between accounts. A failure on one account is reported as
 * an error and the loop continues; usage at or above the threshold raises a notification.
 */
package it.agap.imum2.service

import it.agap.imum2.data.FileLogger
import it.agap.imum2.imap.ImapClient
import it.agap.imum2.imap.QuotaResult
import it.agap.imum2.model.AuthMethod
import it.agap.imum2.model.Mailbox
import it.agap.imum2.model.OAuthProvider
import it.agap.imum2.oauth.OAuthManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class RefreshManager(
    private val logger: FileLogger,
    private val notificationHelper: NotificationHelper,
    private val oAuthManager: OAuthManager,
) {
    @Volatile
    var cancelled = false
        private set

    /**
     * Refresh the quota for every mailbox in [accounts].
     *
     * [onProgress] is called before each account is fetched.
     * [onAccountUpdated] is called after each account is fetched with
     *   (index, updatedMailbox, isError).
     * The call suspends until all accounts have been processed or
     * [cancel] is invoked.
     */
    suspend fun refreshAll(
        accounts: List<Mailbox>,
        threshold: Int,
        onProgress: (RefreshProgress) -> Unit,
        onAccountUpdated: (index: Int, mailbox: Mailbox, isError: Boolean) -> Unit,
    ) {
        // Reset so that a cancel from an earlier run does not stop this one at once.
        cancelled = false
        val total = accounts.size

        for (i in accounts.indices) {
            // Throws CancellationException if the calling coroutine was cancelled, ending the loop
            // through the rethrow below.
            currentCoroutineContext().ensureActive()
            // Checked only before each account, so a fetch already under way finishes before the
            // cancel takes effect.
            if (cancelled) {
                logger.log("Refresh cancelled by user")
                return
            }

            val mb = accounts[i]
            val label = "${mb.user}@${mb.host}"
            onProgress(
                RefreshProgress(
                    currentIndex = i,
                    total = total,
                    label = label,
                    message = "Connecting to $label …",
                )
            )

            logger.log("Refreshing $label")

            try {
                // Ensure valid OAuth2 access token before quota check
                val quota = fetchOne(mb)
                if (!quota.success) {
                    // The unchanged mailbox is passed, so its previous kbUsed and kbMax stay in
                    // place.
                    onAccountUpdated(i, mb, true)
                    logger.log("Error $label: ${quota.error}")
                } else {
                    val updated = mb.copy(kbUsed = quota.kbUsed, kbMax = quota.kbMax)
                    onAccountUpdated(i, updated, false)
                    logger.log("Quota $label: ${quota.kbUsed} KB / ${quota.kbMax} KB")
                    // Check threshold -> alert
                    if (quota.kbMax > 0) {
                        // Truncates, for example 950 KB of 1000 KB gives 95, so a threshold of 90
                        // raises an alert.
                        val pct = (quota.kbUsed.toDouble() / quota.kbMax * 100).toInt()
                        if (pct >= threshold) {
                            notificationHelper.showQuotaAlert(
                                mb.user, mb.host, pct, threshold
                            )
                            logger.log("Alert: $label at $pct% (threshold $threshold%)")
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so the generic catch below does not swallow cancellation and keep
                // looping.
                throw e
            } catch (e: Exception) {
                // A thrown failure is reported the same way as an unsuccessful QuotaResult.
                onAccountUpdated(i, mb, true)
                logger.log("Exception $label: ${e.message}")
            }
        }
    }

    fun cancel() {
        cancelled = true
    }

    private suspend fun fetchOne(mb: Mailbox): QuotaResult {
        // If using OAuth2, refresh the access token first
        var oauthToken: String? = null
        // A token refresh runs only when every condition holds; otherwise oauthToken stays null.
        if (mb.authMethod == AuthMethod.OAUTH2
            && mb.oauthProvider != OAuthProvider.NONE
            && mb.refreshToken.isNotEmpty()
        ) {
            val tokenResult = oAuthManager.refreshAccessToken(mb.oauthProvider, mb.refreshToken)
            tokenResult.exceptionOrNull()?.let {
                // A failed refresh becomes an unsuccessful result rather than an exception.
                return QuotaResult(success = false,
                    error = "OAuth token refresh failed: ${it.message}")
            }
            oauthToken = tokenResult.getOrNull()
            logger.log("OAuth token refreshed for ${mb.user}")
        }

        return ImapClient.getQuota(
            host = mb.host,
            port = mb.port,
            user = mb.user,
            password = mb.password,
            useSsl = mb.useSsl,
            timeoutSeconds = mb.timeoutSeconds,
            authMethod = mb.authMethod,
            accessToken = oauthToken,
        )
    }
}
