/*
 * Robolectric UI tests for the worker questionnaire and the screen shown while it awaits approval.
 * The first test checks the name validation, fills the driver form and picks a photo through a
 * faked gallery result. It sends once to a failing base URL and then for real, checks the stored
 * worker record and photo, and approves the worker to reach the home screen. The second test
 * covers approval, rejection without a tap, and sign-out.
 */
package ru.cynorel.omsk.worker

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.cynorel.omsk.core.Http

class AnketaTest : UiTest() {
    @Test fun driverQuestionnaireWithPhotoIsSentThenBannerChecksApproval() {
        val a = S.account(kind = null)
        start(a); see("Анкета исполнителя")
        // Sending before a kind is chosen must stop at the name-check toast.
        type("Иванов Иван", "Иван"); tap("Отправить анкету")
        assertEquals("Введите фамилию и имя", toast())

        tap("Водитель Газели"); see("Модель Газели")
        type("ГАЗ getNext A21", "ГАЗель Next"); type("А123ВС55", "А001АА55"); type("1,5", "1,5")
        type("Иванов Иван", "Петров Пётр"); type("1990-05-14", "1991-02-03")
        // Registers the file under a content URI, answers the pending chooser intent with it and
        // waits until the loaded bitmap has the file's width.
        fun pick(file: String) {
            tap("Выбрать фото")
            val uri = Uri.parse("content://gallery/$file")
            shadowOf(act.contentResolver).registerInputStreamSupplier(uri) { File("src/main/res/$file").inputStream() }
            shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            waitFor("photo") { act.imageData?.width == BitmapFactory.decodeFile("src/main/res/$file").width }
        }
        pick("mipmap/ic_launcher.png")
        // Pointing api.base at base + "/down" makes this send fail; the wait only checks that some
        // other toast appears.
        System.setProperty("api.base", S.server.base + "/down")
        tap("Отправить анкету")
        waitFor("send failed") { toast() != "Введите фамилию и имя" }
        System.setProperty("api.base", S.server.base)
        // A second photo is picked after the failed send, so the record is checked against this
        // later choice.
        pick("drawable/svc_hero.png")
        tap("Отправить анкету")
        see("Анкета на одобрении")
        val me = S.call("GET", "/api/workers/me", sid = a.sid).first
        // The stored record must show the pending status, the driver kind and the edited name and
        // vehicle model.
        assertEquals(listOf("pending", "driver", "Петров Пётр", "ГАЗель Next"),
            listOf(Http.jstr(me, "status"), Http.jstr(me, "kind"), Http.jstr(me, "full_name"), Http.jstr(Http.jobj(me, "vehicle")!!, "model")))
        val photo = java.net.URL(S.server.base + "/api/media/" + Http.jstr(me, "photo_id")).readBytes()
        // The stored photo must decode to 64 px wide.
        assertEquals(64, BitmapFactory.decodeByteArray(photo, 0, photo.size).width)

        tap("Изменить анкету"); see("Анкета отправлена на одобрение")
        // Approval is changed only on the server; the app sees it after "Проверить статус".
        S.call("POST", "/stub/workers/approve?id=${a.id}")
        tap("Проверить статус")
        see("Сегодня заработано")
        assertEquals("Анкета одобрена!", toast())
    }

    @Test fun pendingScreenOpensTabsOnApprovalQuestionnaireOnRejectionAndSignsOut() {
        val a = S.account(decide = null)
        start(a); see("Анкета на одобрении")
        S.call("POST", "/stub/workers/approve?id=${a.id}")
        tap("Проверить статус")
        see("Сегодня заработано")

        val b = S.account(decide = null)
        start(b); see("Анкета на одобрении")
        S.call("POST", "/stub/workers/reject?id=${b.id}")
        // Nothing is tapped here; the rejection screen must appear after 10 000 ms of idle time.
        idle(10_000)
        see("Анкета отклонена")

        start(S.account(decide = null)); tap("Выйти")
        see("Вход сохранится")
        // Signing out must also clear the stored session cookie.
        assertEquals(false, act.http.isAuthed())
    }
}
