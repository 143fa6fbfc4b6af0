/*
 * Runs an auth action on the IO dispatcher once the given job finishes, then publishes the result
 * unless the coroutine was cancelled or a background run was superseded. Errors turn into notices
 * on the pre-action state, while an expired login drops the client and resets the state.
 */
package ru.ralvevex.pos

import java.io.IOException
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun AuthModel.run(
    job: Job?,
    background: Boolean,
    before: AuthState,
    initial: AuthState,
    action: suspend (AuthState) -> AuthState,
) {
    // Actions run one at a time behind the earlier job.
    job?.join()
    val after = try {
        // Действие выполняется на IO-потоке.
        withContext(Dispatchers.IO) { action(initial) }
    } catch (cause: CancellationException) {
        // Rethrown first because CancellationException is also an Exception and would otherwise
        // become a notice.
        throw cause
    } catch (_: LoginExpired) {
        if (background && state.value !== before) return
        api = null
        val expired = AuthState(
            host = before.host,
            site = before.site,
            notice = "Войдите снова по паролю.",
        )
        // Only host, site and notice are kept once the vault is cleared.
        // A failure to clear the vault is ignored.
        withContext(Dispatchers.IO) { runCatching { vault.clear() } }
        state.value = expired
        return
    } catch (cause: Notice) {
        before.copy(notice = cause.text)
    } catch (_: IOException) {
        before.copy(notice = "Нет ответа. Проверьте соединение и обновите данные.")
    } catch (_: GeneralSecurityException) {
        before.copy(notice = "Ключ недоступен. Войдите по паролю.")
    } catch (_: Exception) {
        before.copy(notice = "Не удалось выполнить запрос. Проверьте настройки сервера.")
    }
    if (!coroutineContext.isActive) return
    // Identity check: a background result is dropped if the state changed while it ran.
    if (background && state.value !== before) return
    state.value = after
}
