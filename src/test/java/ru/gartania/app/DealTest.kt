/*
 * Robolectric test of a spoken deal. It fills Что, Когда and Цена, attaches one picked file and
 * saves, then opens the record. It checks that the three terms appear on the card and are stored
 * in the folder's dealWhat, dealWhen and dealPrice fields.
 */
package ru.gartania.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DealTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun spokenDealIsStoredAndShownOnTheCard() {
        compose.openHome()
        compose.tap("Зафиксировать")
        compose.tap("Договорились на словах")
        compose.onNodeWithText("Что").performTextInput("Покраска забора")
        compose.onNodeWithText("Когда").performTextInput("до пятницы")
        compose.onNodeWithText("Цена").performTextInput("5000 ₽")
        compose.tap("Документ")
        compose.tap("Выбрать PDF или файлы")
        answerPicker(compose.activity, pickedFile("deal.txt", "аудио".toByteArray()))
        // Waits until the picked file shows as a numbered draft before saving.
        compose.waitForText("1. Документ 1")
        compose.tap("Сохранить в сейф")
        compose.tap("Открыть запись")

        compose.waitForText("Покраска забора")
        // The labels and values the card's DealGrid draws for the three terms.
        listOf("Что", "Когда", "Цена", "до пятницы", "5000 ₽").forEach { compose.waitForText(it) }
        val folder = runBlocking { app.container.repository.observeFolders().first().single() }
        assertEquals(listOf("Покраска забора", "до пятницы", "5000 ₽"), listOf(folder.dealWhat, folder.dealWhen, folder.dealPrice))
    }
}
