/*
 * Drives MainActivity under Robolectric through the UiTest helpers, against the in-memory stub
 * service. It covers the splash screen, e-mail sign-in and sign-out, registration with a mailed
 * code, and sign-in with a Telegram bot code. Checks that depend on a server reply go through
 * waitFor or see, which idle the main looper and retry up to 500 times.
 */
package ru.cynorel.omsk.worker

import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartAuthTest : UiTest() {
    @Test fun startShowsSplashThenSignIn() {
        start(splash = true)
        assertTrue(has("Выполняй заказы и зарабатывай"))
        idle(800)
        assertFalse(has("Выполняй заказы и зарабатывай"))
        assertTrue(find("Войти") != null)
    }

    @Test fun signInRefusesBadInputShowsServerErrorKeepsSessionAndSignsOut() {
        val a = S.account()
        start()
        tap("Войти")
        assertEquals("Введите корректный email", toast())
        assertTrue(find("Войти") != null)
        type("you@example.com", a.email); tap("Войти")
        assertEquals("Введите пароль", toast())
        type("Пароль от 6 символов", "wrong12"); tap("Войти")
        waitFor("server error") { toast() == "Неверный email или пароль" }
        type("Пароль от 6 символов", "secret1"); tap("Войти")
        see("Сегодня заработано")

        // This second start() passes no account, so it writes no session. Reaching the home screen
        // therefore shows that the app kept the session from the sign-in above.
        start()
        see("Сегодня заработано")
        tap("Профиль"); tap("Выйти из приложения")
        see("Вход сохранится")
        assertFalse(act.http.isAuthed())
    }

    @Test fun registerWithMailedCodeSignsIn() {
        start()
        tap("Регистрация")
        type("you@example.com", "new@test.ru"); tap("Получить код на email")
        see("Введите код из письма и придумайте пароль")
        type("Код из письма (6 цифр)", S.server.lastCode("new@test.ru")!!)
        type("Пароль от 6 символов", "secret1"); tap("Создать аккаунт")
        see("Анкета исполнителя")
        assertTrue(act.http.isAuthed())
    }

    @Test fun telegramCodeSentToBotSignsIn() {
        start()
        tap("Получить код в Telegram")
        waitFor("code") { find("Я отправил код — проверить") != null }
        // The code is the first shown text that is exactly six digits.
        val code = views().map { (it as? android.widget.TextView)?.text.toString() }.first { it.matches(Regex("\\d{6}")) }
        tap("Я отправил код — проверить")
        // The stub has not yet been told that the bot received the code, so its status stays
        // pending.
        see("Код ещё не отправлен боту")
        S.call("POST", "/stub/tg/confirm?code=$code")
        idle(3000)
        see("Анкета исполнителя")
        assertTrue(act.http.isAuthed())
        idle(3000)
        // Three more seconds on, no child job of the activity's scope may still be active, so none
        // of the work this flow started is left running.
        assertTrue(act.scope.coroutineContext.job.children.none { it.isActive })
    }
}
